/*
 * Tests CubicSpline, built through its builder from either an explicit knot array or a start and a
 * step, against polynomials sampled at ten knots. Linear data must be reproduced to 1e-8, together
 * with the first, second and third derivatives from derivativeValue, including at points beyond
 * the first and last knot. Quadratic and cubic data are checked only inside the knot range, with a
 * loose 10% relative tolerance.
 */
package com.fenvetro.options.function;

import junit.framework.TestCase;

public class CubicSplineTest extends TestCase {
    public void testLinear() {
        int n = 10;
        double[] x = new double[n];
        double[] a = new double[n];
        for (int i = 0; i < n; i++) {
            x[i] = i;
            a[i] = i;
        }
        CubicSpline spline = CubicSpline.newBuilder().nPoints(n).knots(x).values(a).build();
        spline.value(9.5);
        // Steps of 0.25 are exact in binary, so the sweep lands exactly on -1 and on 10. It
        // reaches one unit past each end of knots 0..9, which means extrapolation must stay linear
        // too.
        for (double x0 = -1; x0 <= n; x0 += 0.25) {
            double y = spline.value(x0);
            assertTrue("spline at " + x0 + " = " + y, Math.abs(y - x0) < 1e-8);
            y = spline.derivativeValue(1, x0);
            assertTrue("d1 at " + x0 + " = " + y, Math.abs(y - 1) < 1e-8);
            y = spline.derivativeValue(2, x0);
            // For linear data the second and third derivatives must vanish (to 1e-8) everywhere.
            assertTrue("d2 at " + x0 + " = " + y, Math.abs(y) < 1e-8);
            y = spline.derivativeValue(3, x0);
            assertTrue("d3 at " + x0 + " = " + y, Math.abs(y) < 1e-8);
        }
    }

    public void testLinearImplicit() {
        int n = 10;
        double[] a = new double[n];
        for (int i = 0; i < n; i++) {
            a[i] = i;
        }
        // knots(0, 1) yields the same knots 0..9 as testLinear without an array; the second
        // argument is the spacing, as testLinearImplicit2 relies on.
        CubicSpline spline = CubicSpline.newBuilder().nPoints(n).knots(0, 1).values(a).build();
        for (double x0 = -1; x0 <= n; x0 += 0.25) {
            double y = spline.value(x0);
            assertTrue("spline at " + x0 + " = " + y, Math.abs(y - x0) < 1e-8);
            y = spline.derivativeValue(1, x0);
            assertTrue("d1 at " + x0 + " = " + y, Math.abs(y - 1) < 1e-8);
            y = spline.derivativeValue(2, x0);
            assertTrue("d2 at " + x0 + " = " + y, Math.abs(y) < 1e-8);
            y = spline.derivativeValue(3, x0);
            assertTrue("d3 at " + x0 + " = " + y, Math.abs(y) < 1e-8);
        }
    }

    public void testLinearImplicit2() {
        int n = 10;
        double bx = 3;
        double dx = 1.5;
        double fa = 5;
        double fb = 7;
        double[] a = new double[n];
        for (int i = 0; i < n; i++) {
            // Sample i sits at bx + i*dx. For example, i = 2 gives x = 6 and value 5*6 + 7 = 37,
            // so knots(bx, dx) must place knot i at that x for the line to match.
            a[i] = fa * (bx + i * dx) + fb;
        }
        CubicSpline spline = CubicSpline.newBuilder().nPoints(n).knots(bx, dx).values(a).build();
        // The last knot is 3 + 9*1.5 = 16.5. The sweep to 18 therefore extrapolates 1.5 past it
        // and 4 below the first knot at 3.
        for (double x0 = -1; x0 <= bx + n * dx; x0 += 0.25) {
            double y = spline.value(x0);
            assertTrue("spline at " + x0 + " = " + y, Math.abs(y - (fa * x0 + fb)) < 1e-8);
            y = spline.derivativeValue(1, x0);
            assertTrue("d1 at " + x0 + " = " + y, Math.abs(y - fa) < 1e-8);
            y = spline.derivativeValue(2, x0);
            assertTrue("d2 at " + x0 + " = " + y, Math.abs(y) < 1e-8);
            y = spline.derivativeValue(3, x0);
            assertTrue("d3 at " + x0 + " = " + y, Math.abs(y) < 1e-8);
        }
    }

    public void testSquare() {
        int n = 10;
        double[] x = new double[n];
        double[] a = new double[n];
        for (int i = 0; i < n; i++) {
            x[i] = i;
            a[i] = i * i;
        }
        CubicSpline spline = CubicSpline.newBuilder().nPoints(n).knots(x).values(a).build();
        // Only the knot range 0..9 is swept here, since an interpolating spline need not follow a
        // parabola outside it.
        for (double x0 = 0; x0 <= n - 1; x0 += 0.25) {
            double y = spline.value(x0);
            double expect = x0 * x0;
            // The tolerance is 0.1 absolute for small values and 10% relative for larger ones. At
            // x0 = 0.5 the spline may miss 0.25 by 0.1, and at x0 = 9 it may miss 81 by 8.1.
            assertTrue("spline at " + x0 + " = " + y, Math.abs(y - expect) <= 0.1 * Math.max(1, expect));
        }
    }

    public void testCube() {
        int n = 10;
        double[] x = new double[n];
        double[] a = new double[n];
        for (int i = 0; i < n; i++) {
            x[i] = i;
            a[i] = i * i * i;
        }
        CubicSpline spline = CubicSpline.newBuilder().nPoints(n).knots(x).values(a).build();
        // The same interior-only sweep and 10% rule apply; at x0 = 9 the allowed error is 72.9
        // around 729.
        for (double x0 = 0; x0 <= n - 1; x0 += 0.25) {
            double y = spline.value(x0);
            double expect = x0 * x0 * x0;
            assertTrue("spline at " + x0 + " = " + y, Math.abs(y - expect) <= 0.1 * Math.max(1, expect));
        }
    }
}
