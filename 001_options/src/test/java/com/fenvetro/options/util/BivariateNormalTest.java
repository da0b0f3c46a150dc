/*
 * Compares BivariateNormal.cdf with a reference table, once with the built-in exp and once with
 * FAST_EXP. FAST_EXP is held to a relative tolerance ten times looser. Each row supplies x, y and
 * rho, from which per-rho precalculated data is built, plus the expected value.
 */
package com.fenvetro.options.util;

import com.fenvetro.options.util.BivariateNormal.PrecalculatedData;
import com.fenvetro.options.util.MathUtil.ExpAlgorithm;

import junit.framework.TestCase;

import static com.fenvetro.options.util.MathUtil.FAST_EXP;
import static com.fenvetro.options.util.MathUtil.JAVA_BUILTIN_EXP;
import static com.fenvetro.options.util.MathUtil.relativelyEquals;

public class BivariateNormalTest extends TestCase {

    private static final double EPS = 1E-9;
    private static final double EPS_LOW = 1E-8;

    /**
     * Rows are flat groups of four, so the length must stay a multiple of four or the loop reads
     * past the end. At rho 0 the value is the product of the marginals, e.g. 0.5*0.5 = 0.25 at the
     * origin. Swapping x and y leaves the value unchanged, as with 0.1542687694 for (0, -0.5) and
     * (-0.5, 0).
     */
    private static final double[] X_Y_RHO_CDF = {
        // x, y, rho -> CDF(x, y, rho)
        0, 0, 0, 0.25,
        0, 0, -0.5, 0.1666666667,
        0, 0, 0.5, 0.3333333333,

        0, -0.5, 0, 0.1542687694,
        0, -0.5, -0.5, 0.0816597607,
        0, -0.5, 0.5, 0.2268777781,

        0, 0.5, 0, 0.3457312306,
        0, 0.5, -0.5, 0.2731222219,
        0, 0.5, 0.5, 0.4183402393,

        -0.5, 0, 0, 0.1542687694,
        -0.5, 0, -0.5, 0.0816597607,
        -0.5, 0, 0.5, 0.2268777781,

        -0.5, -0.5, 0, 0.0951954128,
        -0.5, -0.5, -0.5, 0.0362981865,
        -0.5, -0.5, 0.5, 0.1633195213,

        -0.5, 0.5, 0, 0.2133421259,
        -0.5, 0.5, -0.5, 0.1452180174,
        -0.5, 0.5, 0.5, 0.2722393522,

        0.5, 0, 0, 0.3457312306,
        0.5, 0, -0.5, 0.2731222219,
        0.5, 0, 0.5, 0.4183402393,

        0.5, -0.5, 0, 0.2133421259,
        0.5, -0.5, -0.5, 0.1452180174,
        0.5, -0.5, 0.5, 0.2722393522,

        0.5, 0.5, 0, 0.4781203354,
        0.5, 0.5, -0.5, 0.4192231090,

        0, -0.9999999, -0.9999999, 0,
        0.00001, -0.9999999, -0.9999999, 0,
    };

    public void testCbdn() {
        testCbdn(JAVA_BUILTIN_EXP, EPS);
        testCbdn(FAST_EXP, EPS_LOW);
    }

    /**
     * Steps through the table four entries at a time.
     */
    private void testCbdn(ExpAlgorithm expAlgorithm, double eps) {
        for (int i = 0; i < X_Y_RHO_CDF.length; i += 4) {
            double x = X_Y_RHO_CDF[i];
            double y = X_Y_RHO_CDF[i + 1];
            double rho = X_Y_RHO_CDF[i + 2];
            // The precalculated data depends only on rho, so it is rebuilt for every row.
            PrecalculatedData data = PrecalculatedData.precalc(rho);
            double cbdn = BivariateNormal.cdf(x, y, rho, data, expAlgorithm);
            double expect = X_Y_RHO_CDF[i + 3];
            assertTrue(
                "CDF(" + x + ", " + y + ", " + rho + ") = " + cbdn + " != " + expect,
                relativelyEquals(cbdn, expect, eps)
            );
        }
    }

}
