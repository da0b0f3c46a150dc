/*
 * Feeds exact points on y = a + b·x to the regression and checks that the fitted intercept and
 * slope recover a and b to a relative 1e-8.
 */
package com.fenvetro.options.util;

import junit.framework.TestCase;

public class LinearRegressionTest extends TestCase {

    private static final double EPS = 1e-8;

    public void testRegression() {
        double a = 1.2345;
        double b = 3.4527;
        int n = 10;
        LinearRegression regression = new LinearRegression();
        for (int i = 0; i < n; i++) {
            // x = e^i runs from 1 to about 8103, so the fit is exercised across several orders of
            // magnitude with zero residual.
            double x = Math.exp(i);
            regression.add(x, a + b * x);
        }
        assertTrue(MathUtil.relativelyEquals(regression.alpha(), a, EPS));
        assertTrue(MathUtil.relativelyEquals(regression.beta(), b, EPS));
    }
}
