package com.fenvetro.options.pricing;

import com.fenvetro.options.util.Normal;

/**
 * The Bachelier (normal model) price of a European option: the forward F = S e^(r-q)t is normal
 * at expiration with mean F and standard deviation sigma sqrt(t), where sigma is in price units
 * (20 for a 20% move of a price of 100, not 0.2), and prices may go negative. Calls and puts have
 * their first-order Greeks in closed form, binary (cash-or-nothing) options their price; the rest
 * comes from finite differences. Without volatility or time the option is worth its discounted
 * forward intrinsic value.
 * <p>
 * The process model flag tells the unit of the volatility: under NORMAL it is in price units;
 * under LOG_NORMAL it is relative, as the log-normal pricings read it, and sigma S is used, so
 * that the normal model can be compared with them at the same volatility. Only the NORMAL model
 * is the one priced, which {@link #isApplicable} tells.
 */
public class BachelierPricing extends Pricing {

    /**
     * Implied volatilities are searched up to this many times the larger of the underlying and
     * the strike, and at least up to this many price units; a relative one up to this value.
     */
    private static final double MAX_VOLATILITY_SCALE = 1e4;

    @Override
    public PricingType type() {
        return PricingTypeEnum.BACHELIER;
    }

    @Override
    public boolean isApplicable(PricingParams params) {
        return params.getModel() == ProcessModel.NORMAL && params.getStyle() == OptionStyle.EUROPEAN &&
            !(params.getOption() instanceof BarrierOptionParams);
    }

    @Override
    protected double computePriceImpl(PricingParams params) {
        return value(params, PricingResult.PRICE);
    }

    @Override
    protected double getImpl(PricingParams params, PricingResult result) {
        if (result == PricingResult.DELTA || result == PricingResult.GAMMA || result == PricingResult.VEGA ||
            result == PricingResult.THETA || result == PricingResult.RHO || result == PricingResult.PHI)
        {
            // under LOG_NORMAL the volatility in price units moves with the underlying
            OptionPayoff payoff = params.getPayoff();
            if (params.getModel() == ProcessModel.NORMAL && (payoff == OptionPayoff.CALL || payoff == OptionPayoff.PUT))
                return value(params, result);
        }
        return super.getImpl(params, result);
    }

    @Override
    protected Pricing cloneDerivativeNode() {
        return new BachelierPricing();
    }

    /**
     * Zero volatility prices the discounted forward intrinsic value, the least a price can be.
     */
    @Override
    protected double minVolatility() {
        return 0;
    }

    @Override
    protected double maxVolatility() {
        PricingParams params = getParams();
        if (params.getModel() != ProcessModel.NORMAL)
            return MAX_VOLATILITY_SCALE;
        double scale = Math.max(Math.abs(params.getUnderlying()), Math.abs(params.getStrike()));
        return MAX_VOLATILITY_SCALE * Math.max(1, scale);
    }

    /**
     * The time value of a deep in-the-money option can be a tiny part of its price, and the
     * implied volatility is still well defined by it, so prices count as equal only within a
     * few rounding errors.
     */
    @Override
    protected double getPriceAccuracy(PricingParams params, double optionPrice) {
        return 1e-13 * Math.max(1, Math.abs(optionPrice));
    }

    /**
     * The price, or a first-order Greek of a call or a put at a fixed volatility in price units;
     * the price alone of a binary option; NaN where the option does not apply.
     */
    private static double value(PricingParams params, PricingResult result) {
        OptionPayoff payoff = params.getPayoff();
        if (params.getStyle() == OptionStyle.PERPETUAL || params.getOption() instanceof BarrierOptionParams ||
            payoff == OptionPayoff.NONE)
            return Double.NaN;
        double s = params.getUnderlying();
        double k = params.getStrike();
        double t = params.getExpiration();
        double sigma = params.getModel() == ProcessModel.NORMAL ? params.getVolatility() : params.getVolatility() * s;
        double r = params.getInterestRate();
        double q = params.getDividendYield();
        double w = payoff == OptionPayoff.CALL || payoff == OptionPayoff.BINARY_CALL ? 1 : -1;
        boolean binary = payoff == OptionPayoff.BINARY_CALL || payoff == OptionPayoff.BINARY_PUT;
        double sqrtT = Math.sqrt(t);
        double v = sigma * sqrtT;
        if (!(v >= 0))
            return Double.NaN;
        double er = Math.exp(-r * t);
        double eq = Math.exp(-q * t);
        double f = s * Math.exp((r - q) * t);
        // the probability of exercise N(w d) and the density n(d) at d = (F - K) / (sigma sqrt(t));
        // without volatility the forward is certain
        double d = v == 0 ? 0 : (f - k) / v;
        double exercise = v == 0 ? (w * (f - k) > 0 ? 1 : 0) : Normal.cdf(w * d);
        double density = v == 0 ? 0 : Normal.df(d);
        if (binary)
            return er * exercise;
        // Written as the intrinsic value of the forward plus the time value v (n(d) - |d| N(-|d|)),
        // so that the time value of a deep in-the-money option keeps its relative precision.
        double price = v == 0 ? er * Math.max(w * (f - k), 0) :
            er * (Math.max(w * (f - k), 0) + v * (density - Math.abs(d) * Normal.cdf(-Math.abs(d))));
        switch ((PricingResultEnum) result) {
        case PRICE:
            return price;
        case DELTA:
            return w * eq * exercise;
        case GAMMA:
            return v == 0 ? 0 : eq * Math.exp((r - q) * t) * density / v;
        case VEGA:
            return er * sqrtT * density;
        case THETA:
            return r * price - er * (w * (r - q) * f * exercise + (v == 0 ? 0 : density * sigma / (2 * sqrtT)));
        case RHO:
            // r moves with q fixed, so the forward moves too
            return t * er * (w * k * exercise - v * density);
        case PHI:
            return -w * t * eq * s * exercise;
        default:
            throw new IllegalArgumentException(String.valueOf(result));
        }
    }
}
