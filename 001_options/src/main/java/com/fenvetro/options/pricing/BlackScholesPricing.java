package com.fenvetro.options.pricing;

import com.fenvetro.options.util.Normal;

/**
 * The Black-Scholes-Merton price of a European option on a log-normal process with a continuous
 * dividend yield, and its Greeks in closed form. Calls and puts have all derivatives in closed
 * form, binary (cash-or-nothing) options their price and, where the payoff is certain, every
 * derivative; the rest comes from finite differences. Without volatility, time or a positive
 * strike the option is worth its discounted forward intrinsic value.
 */
public class BlackScholesPricing extends Pricing {

    @Override
    public PricingType type() {
        return PricingTypeEnum.BLACK_SCHOLES;
    }

    @Override
    public boolean isApplicable(PricingParams params) {
        return params.getModel() == ProcessModel.LOG_NORMAL && params.getStyle() == OptionStyle.EUROPEAN &&
            !(params.getOption() instanceof BarrierOptionParams);
    }

    @Override
    protected double computePriceImpl(PricingParams params) {
        return value(params, PricingResult.PRICE);
    }

    @Override
    protected double getImpl(PricingParams params, PricingResult result) {
        if (result == PricingResult.PRICE || result instanceof PricingResultEnum && result.derivesFrom() == PricingResult.PRICE &&
            (isDegenerate(params) || params.getPayoff() == OptionPayoff.CALL || params.getPayoff() == OptionPayoff.PUT))
            return value(params, result);
        return super.getImpl(params, result);
    }

    @Override
    protected Pricing cloneDerivativeNode() {
        return new BlackScholesPricing();
    }

    @Override
    protected double maxVolatility() {
        return 1000;
    }

    private static boolean isDegenerate(PricingParams params) {
        return params.getVolatility() * Math.sqrt(params.getExpiration()) == 0 || params.getStrike() <= 0;
    }

    /**
     * The price or a named derivative of it; NaN where the model or the option does not apply.
     */
    private static double value(PricingParams params, PricingResult result) {
        OptionPayoff payoff = params.getPayoff();
        if (params.getModel() != ProcessModel.LOG_NORMAL || params.getStyle() == OptionStyle.PERPETUAL ||
            params.getOption() instanceof BarrierOptionParams || payoff == OptionPayoff.NONE)
            return Double.NaN;
        double s = params.getUnderlying();
        double k = params.getStrike();
        double t = params.getExpiration();
        double sigma = params.getVolatility();
        double r = params.getInterestRate();
        double q = params.getDividendYield();
        double w = payoff == OptionPayoff.CALL || payoff == OptionPayoff.BINARY_CALL ? 1 : -1;
        boolean binary = payoff == OptionPayoff.BINARY_CALL || payoff == OptionPayoff.BINARY_PUT;
        double eq = Math.exp(-q * t);
        double er = Math.exp(-r * t);
        double a = s * eq;
        double b = k * er;
        if (isDegenerate(params)) {
            boolean exercised = k <= 0 ? w > 0 : w * (a - b) > 0;
            return exercised ? (binary ? certainCash(result, t, r, er) : certainForward(result, w, t, r, q, a, b, eq, er)) : 0;
        }
        double sqrtT = Math.sqrt(t);
        double v = sigma * sqrtT;
        double d1 = (Math.log(s / k) + (r - q) * t) / v + v / 2;
        double d2 = d1 - v;
        if (binary)
            return er * Normal.cdf(w * d2);
        double n1 = Normal.df(d1);
        double cdf1 = Normal.cdf(w * d1);
        double cdf2 = Normal.cdf(w * d2);
        // derivatives of d1 and d2 by t
        double dd1 = (r - q) / v - d2 / (2 * t);
        double dd2 = (r - q) / v - d1 / (2 * t);
        double gamma = eq * n1 / (s * v);
        double vega = a * n1 * sqrtT;
        double veta = vega * (q + d1 * dd1 - 1 / (2 * t));
        switch ((PricingResultEnum) result) {
        case PRICE:
            return w * (a * cdf1 - b * cdf2);
        case DELTA:
            return w * eq * cdf1;
        case GAMMA:
            return gamma;
        case SPEED:
            return -gamma / s * (1 + d1 / v);
        case VEGA:
            return vega;
        case VOMMA:
            return vega * d1 * d2 / sigma;
        case ULTIMA:
            return -vega / (sigma * sigma) * (d1 * d2 * (1 - d1 * d2) + d1 * d1 + d2 * d2);
        case VANNA:
            return -eq * n1 * d2 / sigma;
        case ZOMMA:
            return gamma * (d1 * d2 - 1) / sigma;
        case DVANNA_DVOL:
            return -eq * n1 * (d1 * d2 * d2 - d1 - d2) / (sigma * sigma);
        case THETA:
            return -a * n1 * sigma / (2 * sqrtT) + w * (q * a * cdf1 - r * b * cdf2);
        case RHO:
            return w * t * b * cdf2;
        case PHI:
            return -w * t * a * cdf1;
        case CHARM:
            return w * q * eq * cdf1 - eq * n1 * dd1;
        case VETA:
            return veta;
        case COLOR:
            return gamma * (q + d1 * dd1 + 1 / (2 * t));
        case TOTTO:
            return veta * d1 * d2 / sigma - vega / sigma * (d2 * dd1 + d1 * dd2);
        case DTHETA_DT:
            return w * (q * q * a * cdf1 - r * r * b * cdf2) +
                a * n1 * (r * dd2 - q * dd1 - sigma / (2 * sqrtT) * (q + d1 * dd1 + 1 / (2 * t)));
        case STRIKE_DELTA:
            return -w * er * cdf2;
        case RND:
            return er * Normal.df(d2) / (k * v);
        default:
            throw new IllegalArgumentException(String.valueOf(result));
        }
    }

    /**
     * Derivatives of w * (S e^-qt - K e^-rt), the value of an option that is surely exercised.
     */
    private static double certainForward(PricingResult result, double w, double t, double r, double q,
        double a, double b, double eq, double er)
    {
        switch ((PricingResultEnum) result) {
        case PRICE:
            return w * (a - b);
        case DELTA:
            return w * eq;
        case THETA:
            return w * (q * a - r * b);
        case RHO:
            return w * t * b;
        case PHI:
            return -w * t * a;
        case CHARM:
            return w * q * eq;
        case DTHETA_DT:
            return w * (q * q * a - r * r * b);
        case STRIKE_DELTA:
            return -w * er;
        default:
            return 0;
        }
    }

    /**
     * Derivatives of e^-rt, the value of one unit of cash that is surely paid at expiration.
     */
    private static double certainCash(PricingResult result, double t, double r, double er) {
        switch ((PricingResultEnum) result) {
        case PRICE:
            return er;
        case THETA:
            return r * er;
        case RHO:
            return -t * er;
        case DTHETA_DT:
            return r * r * er;
        default:
            return 0;
        }
    }
}
