/*
 * Checks Normal.cdf against a table of reference values and checks Normal.invCdf by inverting the
 * same table. Inside the central range the tolerance is tight; in the far tails it is looser.
 */
package com.fenvetro.options.util;

import junit.framework.TestCase;

public class NormalTest extends TestCase {

    private final static double CDF_EPS = 1e-08;

    /**
     * This is about 1e-9. Table entries from x = -7 and below, and from x = 7 and above, fall
     * outside [INV_RANGE, 1 - INV_RANGE] and use the loose tolerance.
     */
    private final static double INV_RANGE = Normal.cdf(-6);
    private final static double INV_GOOD_EPS = 1e-07;
    private final static double INV_BAD_EPS = 1e-02;

    /**
     * Pairs of x and cdf(x). They include values where the cdf reaches exactly 0 or 1, both
     * infinities, and NaN mapping to NaN.
     */
    private static double[] X_CDF = {
            // x, cdf(x)
            -100, 0,
            -10, 7.61985302416052e-24,
            -9,  1.12858840595384e-19,
            -8,  6.22096057427174e-16,
            -7,  1.27981254388584e-12,
            -6,  9.86587645037698e-10,
            -5,  2.86651571879194e-07,
            -4,  3.16712418331199e-05,
            -3,  0.00134989803163009,
            -2,  0.0227501319481792,
            -1,  0.158655253931457,
            -0.1,  0.460172162722971,
            -0.01, 0.496010643685368,
            -0.001, 0.499601057786089,
             0,  0.5,
             0.001,  0.500398942213911,
             0.01, 0.503989356314632,
            0.1,  0.539827837277029,
            1,  0.841344746068543,
            2,  0.977249868051821,
            3,  0.99865010196837,
            4,  0.999968328758167,
            5,  0.999999713348428,
            6,  0.999999999013412,
            7,  0.99999999999872,
            8,  0.999999999999999,
            9,  1,
            10,  1,
            100,  1,
            Double.NEGATIVE_INFINITY, 0,
            Double.POSITIVE_INFINITY, 1,
            Double.NaN, Double.NaN
        };

    public void testCdf() {
        for (int i = 0; i < X_CDF.length; i += 2) {
            double x = X_CDF[i];
            double u = X_CDF[i + 1];
            double cdf = Normal.cdf(x);
            assertTrue("cdf(" + x + ") = " + cdf + " != " + u,
                    MathUtil.relativelyEquals(cdf, u, CDF_EPS));
        }
    }

    public void testInvCdf() {
        for (int i = 0; i < X_CDF.length; i += 2) {
            double x = X_CDF[i];
            double u = X_CDF[i + 1];
            // Where the cdf is exactly 0 or 1, several x share the value (9, 10 and 100 all give
            // 1), so the only recoverable inverse is the matching infinity.
            if (u == 0)
                x = Double.NEGATIVE_INFINITY;
            else if (u == 1)
                x = Double.POSITIVE_INFINITY;
            double inv = Normal.invCdf(u);
            /*
             * Values of u outside of [INV_RANGE, 1 - INV_RANGE] are checked
             * with a looser precision (INV_BAD_EPS) than the rest (INV_GOOD_EPS).
             */
            double eps = (u < INV_RANGE || u > (1 - INV_RANGE)) ? INV_BAD_EPS : INV_GOOD_EPS;
            assertTrue("invCdf(" + u + ") = " + inv + " != " + x,
                    MathUtil.relativelyEquals(inv, x, eps));
        }
    }

}
