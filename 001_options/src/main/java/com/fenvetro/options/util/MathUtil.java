package com.fenvetro.options.util;

/**
 * Small numeric helpers: relative comparison, square and a fast exponential.
 */
public final class MathUtil {

    /**
     * An implementation of the exponential function, so that callers can choose between speed
     * and the last bits of precision.
     */
    @FunctionalInterface
    public interface ExpAlgorithm {
        double exp(double x);
    }

    /** {@link #fastExp(double)}: relative error below 1e-14. */
    public static final ExpAlgorithm FAST_EXP = MathUtil::fastExp;

    /** {@link Math#exp(double)}. */
    public static final ExpAlgorithm JAVA_BUILTIN_EXP = Math::exp;

    private static final double LN2_HI = 0.6931471803691238;     // ln 2 rounded to 32 bits
    private static final double LN2_LO = 1.9082149292705877e-10; // ln 2 - LN2_HI
    private static final double INV_LN2 = 1 / Math.log(2);
    // Past these bounds exp(x) overflows to infinity resp. underflows to zero.
    private static final double EXP_MAX = 709.782712893384;
    private static final double EXP_MIN = -745.1332191019412;

    private MathUtil() {
    }

    /**
     * Compares two numbers relative to the larger magnitude: |a - b| <= eps * max(|a|, |b|).
     * Equal values (also equal infinities and two zeros) and two NaNs count as equal; a
     * non-zero value is never relatively equal to zero.
     */
    public static boolean relativelyEquals(double a, double b, double eps) {
        if (a == b || (Double.isNaN(a) && Double.isNaN(b)))
            return true;
        return Math.abs(a - b) <= eps * Math.max(Math.abs(a), Math.abs(b));
    }

    public static double sqr(double x) {
        return x * x;
    }

    /**
     * The exponential by range reduction: x = k ln 2 + r with |r| <= ln 2 / 2, then a Taylor
     * polynomial of degree 12 in r (its remainder is below 1e-15 relative) scaled by 2^k. Gives
     * +infinity on overflow and exactly 0 on underflow, like {@link Math#exp(double)}.
     */
    public static double fastExp(double x) {
        if (x > EXP_MAX)
            return Double.POSITIVE_INFINITY;
        if (x < EXP_MIN)
            return 0;
        if (Double.isNaN(x))
            return x;
        int k = (int) Math.rint(x * INV_LN2);
        // ln 2 in two parts keeps r exact enough for |k| up to about 1000
        double r = (x - k * LN2_HI) - k * LN2_LO;
        double p = 1 + r / 12;
        for (int i = 11; i >= 1; i--)
            p = 1 + r / i * p;
        return Math.scalb(p, k);
    }
}
