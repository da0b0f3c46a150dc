package com.fenvetro.options.pricing;

import com.fenvetro.options.function.Function;
import com.fenvetro.options.util.BrentRootSolver;
import com.fenvetro.options.util.Normal;

/**
 * The quadratic approximation of Barone-Adesi and Whaley (1987) for American calls and puts:
 * the European value plus an early-exercise premium A (S / S*)^q2 (call) or A (S / S**)^q1 (put)
 * while the underlying has not reached the critical price, the intrinsic value beyond it. The
 * critical price is found anew for every price, so repeated computations agree exactly.
 * Derivatives come from finite differences.
 */
public class AdesiWhaleyPricing extends Pricing {

    /**
     * The first step of the search for the critical price, in units of sigma sqrt(t), and how
     * many times the search doubles it before it concludes that there is none.
     */
    private static final double FIRST_STEP = 0.25;
    private static final int MAX_DOUBLINGS = 60;

    @Override
    public PricingType type() {
        return PricingTypeEnum.ADESI_WHALEY;
    }

    @Override
    public boolean isApplicable(PricingParams params) {
        return EarlyExercise.isApplicable(params);
    }

    @Override
    protected double computePriceImpl(PricingParams params) {
        if (!EarlyExercise.isApplicable(params))
            return Double.NaN;
        double w = EarlyExercise.payoffSign(params);
        double s = params.getUnderlying();
        double k = params.getStrike();
        double t = params.getExpiration();
        double sigma = params.getVolatility();
        double r = params.getInterestRate();
        double q = params.getDividendYield();
        if (!(s > 0 && k > 0 && t >= 0 && sigma >= 0))
            return Double.NaN;
        if (sigma * Math.sqrt(t) == 0)
            return EarlyExercise.certainValue(w, s, k, t, r, q);
        double european = EarlyExercise.europeanValue(w, s, k, t, sigma, r, q);
        double intrinsic = w * (s - k);
        // Without a positive dividend yield the approximation has no early exercise: the European
        // value, at least the intrinsic one.
        if (w > 0 && q <= 0)
            return Math.max(european, intrinsic);
        double exponent = exponent(w, t, sigma, r, q);
        double critical = criticalPrice(w, k, t, sigma, r, q, exponent);
        if (Double.isNaN(critical))
            return Math.max(european, intrinsic);
        if (w * (s - critical) >= 0)
            return intrinsic;
        return european + premiumFactor(w, critical, k, t, sigma, r, q, exponent) * Math.pow(s / critical, exponent);
    }

    @Override
    protected Pricing cloneDerivativeNode() {
        return new AdesiWhaleyPricing();
    }

    /**
     * q2 (call) or q1 (put), the root of q^2 + (N - 1) q - M / K = 0 with the sign of w, where
     * N = 2 (r - q) / sigma^2, M = 2 r / sigma^2 and K = 1 - e^-rt. M / K is positive for every
     * rate (2 / (sigma^2 t) at r = 0), so the roots are real and of opposite signs. The root of
     * larger magnitude is taken from the quadratic formula, the other from the product of both.
     */
    private static double exponent(double w, double t, double sigma, double r, double q) {
        double s2 = sigma * sigma;
        double n1 = 2 * (r - q) / s2 - 1;
        double mk = r == 0 ? 2 / (s2 * t) : 2 * r / s2 / -Math.expm1(-r * t);
        double large = -(n1 + Math.copySign(Math.sqrt(n1 * n1 + 4 * mk), n1)) / 2;
        double small = -mk / large;
        return w * large > 0 ? large : small;
    }

    /**
     * A = w S* / q (1 - e^-qt N(w d1(S*))); the caller scales it by (S / S*)^q.
     */
    private static double premiumFactor(double w, double critical, double k, double t, double sigma, double r, double q,
        double exponent)
    {
        return w * critical / exponent * (1 - Math.exp(-q * t) * Normal.cdf(w * d1(critical, k, t, sigma, r, q)));
    }

    private static double d1(double s, double k, double t, double sigma, double r, double q) {
        double v = sigma * Math.sqrt(t);
        return (Math.log(s / k) + (r - q) * t) / v + v / 2;
    }

    /**
     * The critical price, where exercise and the approximation agree:
     * w (S - K) = European(S) + w S / q (1 - e^-qt N(w d1(S))). Exercise pays on the far side of
     * it, so the search walks away from the strike in growing steps until the difference
     * changes sign, then narrows the last step down; a second, deeper critical price that
     * negative rates may bring is not looked for.
     * @return the critical price, NaN if there is none.
     */
    private static double criticalPrice(double w, double k, double t, double sigma, double r, double q, double exponent) {
        Function exerciseGain = x -> w * (x - k) - EarlyExercise.europeanValue(w, x, k, t, sigma, r, q) -
            w * x / exponent * (1 - Math.exp(-q * t) * Normal.cdf(w * d1(x, k, t, sigma, r, q)));
        double v = sigma * Math.sqrt(t);
        double near = k;
        if (exerciseGain.value(near) >= 0)
            return Double.NaN;
        double step = FIRST_STEP * v;
        for (int i = 0; i < MAX_DOUBLINGS; i++, step *= 2) {
            double far = k * Math.exp(w * step);
            if (!(far > 0 && far < Double.POSITIVE_INFINITY))
                break;
            if (exerciseGain.value(far) >= 0) {
                BrentRootSolver solver = new BrentRootSolver();
                solver.setFunctionEpsilon(0);
                solver.setRelativeAccuracy(1e-14);
                return solver.findSolution(exerciseGain, near, far);
            }
            near = far;
        }
        return Double.NaN;
    }
}
