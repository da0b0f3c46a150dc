package com.fenvetro.options.pricing;

import com.fenvetro.options.util.Normal;

/**
 * What the American pricings share: which options they price, the value of an option whose
 * underlying moves with certainty, and the European value they start from. The option is a call
 * (w = 1) or a put (w = -1) on S with strike K, expiration t, rate r and dividend yield q.
 */
final class EarlyExercise {

    private EarlyExercise() {
    }

    /**
     * American calls and puts on a log-normal process without barriers.
     */
    static boolean isApplicable(PricingParams params) {
        return params.getModel() == ProcessModel.LOG_NORMAL && params.getStyle() == OptionStyle.AMERICAN &&
            !(params.getOption() instanceof BarrierOptionParams) && payoffSign(params) != 0;
    }

    /**
     * @return 1 for a call, -1 for a put, 0 for any other payoff.
     */
    static int payoffSign(PricingParams params) {
        OptionPayoff payoff = params.getPayoff();
        return payoff == OptionPayoff.CALL ? 1 : payoff == OptionPayoff.PUT ? -1 : 0;
    }

    /**
     * The value without volatility or time: the best of exercising now, at expiration, or at
     * the moment when the discounted payoff w (S e^-q tau - K e^-r tau) stops growing, if that
     * moment comes before expiration.
     */
    static double certainValue(double w, double s, double k, double t, double r, double q) {
        double value = Math.max(0, w * (s - k));
        value = Math.max(value, w * (s * Math.exp(-q * t) - k * Math.exp(-r * t)));
        // the payoff is stationary where q S e^-q tau = r K e^-r tau
        double tau = Math.log(q * s / (r * k)) / (q - r);
        if (tau > 0 && tau < t)
            value = Math.max(value, w * (s * Math.exp(-q * tau) - k * Math.exp(-r * tau)));
        return value;
    }

    /**
     * The Black-Scholes-Merton value of the European option, for sigma sqrt(t) > 0.
     */
    static double europeanValue(double w, double s, double k, double t, double sigma, double r, double q) {
        double v = sigma * Math.sqrt(t);
        double d1 = (Math.log(s / k) + (r - q) * t) / v + v / 2;
        return w * (s * Math.exp(-q * t) * Normal.cdf(w * d1) - k * Math.exp(-r * t) * Normal.cdf(w * (d1 - v)));
    }

    /**
     * log Phi(x), also where Phi(x) underflows: there from Laplace's continued fraction for the
     * Mills ratio Phi(x) / phi(x) = 1 / (z + 1 / (z + 2 / (z + ...))), z = -x.
     */
    static double logCdf(double x) {
        double cdf = Normal.cdf(x);
        if (cdf > 1e-300)
            return Math.log(cdf);
        double z = -x;
        double f = z;
        for (int k = 40; k > 0; k--)
            f = z + k / f;
        return -0.5 * z * z - Math.log(f * Math.sqrt(2 * Math.PI));
    }
}
