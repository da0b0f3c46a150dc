package com.fenvetro.options.util;

/**
 * The standard normal distribution: density, cumulative distribution and its inverse.
 */
public final class Normal {

    private static final double SQRT_2PI = Math.sqrt(2 * Math.PI);

    // Hart's double precision rational approximation of Phi(-x) * exp(x^2 / 2) (algorithm 5666,
    // as given by West 2005), highest degree first. It is built for absolute precision; its
    // relative error grows past 1e-13 beyond x = 3.5.
    private static final double[] P = {
        3.52624965998911e-2, 0.700383064443688, 6.37396220353165, 33.912866078383,
        112.079291497871, 221.213596169931, 220.206867912376};
    private static final double[] Q = {
        8.83883476483184e-2, 1.75566716318264, 16.064177579207, 86.7807322029461,
        296.564248779674, 637.333633378831, 793.826512519948, 440.413735824752};
    // From here on the continued fraction, cut at CONTINUED_FRACTION_DEPTH levels, is used; its
    // relative error is below 1e-15 there and shrinks further out.
    private static final double CONTINUED_FRACTION_FROM = 3.5;
    private static final int CONTINUED_FRACTION_DEPTH = 40;
    // Beyond this the lower tail underflows to 0.
    private static final double TAIL_END = 38.5;

    // Acklam's rational approximations of the inverse, central region and tails.
    private static final double[] A = {
        -3.969683028665376e+01, 2.209460984245205e+02, -2.759285104469687e+02,
        1.383577518672690e+02, -3.066479806614716e+01, 2.506628277459239e+00};
    private static final double[] B = {
        -5.447609879822406e+01, 1.615858368580409e+02, -1.556989798598866e+02,
        6.680131188771972e+01, -1.328068155288572e+01};
    private static final double[] C = {
        -7.784894002430293e-03, -3.223964580411365e-01, -2.400758277161838e+00,
        -2.549732539343734e+00, 4.374664141464968e+00, 2.938163982698783e+00};
    private static final double[] D = {
        7.784695709041462e-03, 3.224671290700398e-01, 2.445134137142996e+00,
        3.754408661907416e+00};
    private static final double P_LOW = 0.02425;

    private Normal() {
    }

    /**
     * @return the density exp(-x^2 / 2) / sqrt(2 pi).
     */
    public static double df(double x) {
        return Math.exp(-0.5 * x * x) / SQRT_2PI;
    }

    /**
     * The cumulative distribution. The lower tail is computed directly (not as 1 minus the
     * upper one), so small values keep their relative precision (about 1e-13) down to the
     * underflow near x = -38.5; the upper tail is 1 minus the lower one.
     */
    public static double cdf(double x) {
        if (Double.isNaN(x))
            return x;
        double z = Math.abs(x);
        double tail; // Phi(-|x|)
        if (z >= TAIL_END) {
            tail = 0;
        } else if (z < CONTINUED_FRACTION_FROM) {
            tail = Math.exp(-0.5 * z * z) * polynomial(P, z) / polynomial(Q, z);
        } else {
            // Laplace's continued fraction for the Mills ratio Phi(-z) / phi(z) =
            // 1 / (z + 1 / (z + 2 / (z + 3 / (z + ...)))), evaluated from the innermost level.
            double f = z;
            for (int k = CONTINUED_FRACTION_DEPTH; k > 0; k--)
                f = z + k / f;
            tail = Math.exp(-0.5 * z * z) / f / SQRT_2PI;
        }
        return x > 0 ? 1 - tail : tail;
    }

    /**
     * The inverse of {@link #cdf(double)}: Acklam's approximation (relative error 1.2e-9),
     * refined by one Halley step on the cdf. invCdf(0) = -infinity, invCdf(1) = +infinity, NaN
     * outside [0, 1].
     */
    public static double invCdf(double u) {
        if (!(u >= 0 && u <= 1))
            return Double.NaN;
        if (u == 0)
            return Double.NEGATIVE_INFINITY;
        if (u == 1)
            return Double.POSITIVE_INFINITY;
        double x;
        if (u < P_LOW) {
            double q = Math.sqrt(-2 * Math.log(u));
            x = polynomial(C, q) / (polynomial(D, q) * q + 1);
        } else if (u <= 1 - P_LOW) {
            double q = u - 0.5;
            double r = q * q;
            x = polynomial(A, r) * q / (polynomial(B, r) * r + 1);
        } else {
            double q = Math.sqrt(-2 * Math.log1p(-u));
            x = -polynomial(C, q) / (polynomial(D, q) * q + 1);
        }
        // Halley step; the error is taken in the smaller tail to keep its relative precision.
        double e = x < 0 ? cdf(x) - u : (1 - u) - cdf(-x);
        double step = e * SQRT_2PI * Math.exp(0.5 * x * x);
        if (Double.isFinite(step))
            x -= step / (1 + 0.5 * x * step);
        return x;
    }

    /** Horner's scheme, coefficients from the highest degree down. */
    private static double polynomial(double[] c, double x) {
        double p = c[0];
        for (int i = 1; i < c.length; i++)
            p = p * x + c[i];
        return p;
    }
}
