package com.fenvetro.options.pricing;

/**
 * The closed-form value of a perpetual American call or put on a log-normal process (McKean,
 * Merton 1973): with y the root of sigma^2/2 y (y - 1) + b y - r = 0 above 1 for the call and
 * below 0 for the put, the option is exercised at S* = K y / (y - 1) and worth
 * K / |y - 1| ((y - 1) / y S / K)^y before. Where that root does not exist (a call without a
 * positive dividend yield, a put without a positive interest rate) the option is never
 * exercised and the value is NaN.
 */
public class PerpetualPricing extends Pricing {

    @Override
    public PricingType type() {
        return PricingTypeEnum.PERPETUAL;
    }

    @Override
    public boolean isApplicable(PricingParams params) {
        return params.getModel() == ProcessModel.LOG_NORMAL && params.getStyle() == OptionStyle.PERPETUAL &&
            !(params.getOption() instanceof BarrierOptionParams);
    }

    @Override
    protected Pricing cloneDerivativeNode() {
        return new PerpetualPricing();
    }

    @Override
    protected double computePriceImpl(PricingParams params) {
        OptionPayoff payoff = params.getPayoff();
        if (!isApplicable(params) || payoff != OptionPayoff.CALL && payoff != OptionPayoff.PUT)
            return Double.NaN;
        double s = params.getUnderlying();
        double k = params.getStrike();
        double sigma2 = params.getVolatility() * params.getVolatility();
        double r = params.getInterestRate();
        double b = params.getCostOfCarry();
        double h = 0.5 - b / sigma2;
        double root = Math.sqrt(h * h + 2 * r / sigma2);
        double value;
        if (payoff == OptionPayoff.CALL) {
            double y = h + root;
            if (!(y > 1))
                return Double.NaN;
            value = s >= k * y / (y - 1) ? s - k : k / (y - 1) * Math.pow((y - 1) / y * s / k, y);
        } else {
            double y = h - root;
            if (!(y < 0))
                return Double.NaN;
            value = s <= k * y / (y - 1) ? k - s : k / (1 - y) * Math.pow((y - 1) / y * s / k, y);
        }
        return Double.isFinite(value) ? value : Double.NaN;
    }
}
