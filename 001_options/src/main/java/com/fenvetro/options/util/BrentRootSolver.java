package com.fenvetro.options.util;

import com.fenvetro.options.function.Function;

/**
 * Brent's root finding method (Brent 1973, chapter 4): inverse quadratic or linear
 * interpolation where it makes good progress, bisection otherwise, so the bracket always
 * shrinks. The search stops when the bracket is within the relative accuracy or |f| is within
 * the function epsilon.
 */
public class BrentRootSolver {
    private double relativeAccuracy = 1e-10;
    private double functionEpsilon = 1e-12;
    private int lastNSteps;

    /**
     * Finds x in [a, b] with f(x) = 0. f(a) and f(b) must have opposite signs (either may be
     * infinite).
     *
     * @return x such that |x - root| <= relativeAccuracy * max(|root|, 1) or |f(x)| <= functionEpsilon.
     * @throws IllegalArgumentException if f has the same sign at both ends.
     */
    public double findSolution(Function f, double a, double b) {
        lastNSteps = 0;
        double fa = f.value(a);
        double fb = f.value(b);
        if (Math.abs(fa) <= functionEpsilon)
            return a;
        if (Math.abs(fb) <= functionEpsilon)
            return b;
        if ((fa > 0) == (fb > 0))
            throw new IllegalArgumentException("No sign change: f(" + a + ")=" + fa + ", f(" + b + ")=" + fb);
        // b is the best estimate, c the other end of the bracket, a the previous b.
        double c = a;
        double fc = fa;
        double d = b - a;
        double e = d;
        while (true) {
            if (Math.abs(fc) < Math.abs(fb)) {
                a = b;
                b = c;
                c = a;
                fa = fb;
                fb = fc;
                fc = fa;
            }
            // The root lies within 2 * tol of b once the half bracket m is within tol.
            double tol = 0.5 * relativeAccuracy * Math.max(Math.abs(b), 1);
            double m = 0.5 * (c - b);
            if (Math.abs(m) <= tol || Math.abs(fb) <= functionEpsilon)
                return b;
            if (Math.abs(e) >= tol && Math.abs(fa) > Math.abs(fb)) {
                // interpolation step p / q
                double p;
                double q;
                double s = fb / fa;
                if (a == c) {
                    p = 2 * m * s;
                    q = 1 - s;
                } else {
                    double r = fb / fc;
                    double t = fa / fc;
                    p = s * (2 * m * t * (t - r) - (b - a) * (r - 1));
                    q = (t - 1) * (r - 1) * (s - 1);
                }
                if (p > 0)
                    q = -q;
                else
                    p = -p;
                // Accept it only if it falls well inside the bracket and shrinks faster than
                // the step before last; NaN (from infinite values) fails the test too.
                if (2 * p < Math.min(3 * m * q - Math.abs(tol * q), Math.abs(e * q))) {
                    e = d;
                    d = p / q;
                } else {
                    d = m;
                    e = m;
                }
            } else {
                d = m;
                e = m;
            }
            a = b;
            fa = fb;
            // Never step less than tol, so the bracket keeps shrinking.
            b += Math.abs(d) > tol ? d : Math.copySign(tol, m);
            fb = f.value(b);
            lastNSteps++;
            if ((fb > 0) == (fc > 0)) {
                c = a;
                fc = fa;
                d = b - a;
                e = d;
            }
        }
    }

    /**
     * @return the number of function evaluations of the last {@link #findSolution} besides the
     * two at the ends of the bracket.
     */
    public int getLastNSteps() {
        return lastNSteps;
    }

    public double getRelativeAccuracy() {
        return relativeAccuracy;
    }

    public void setRelativeAccuracy(double relativeAccuracy) {
        this.relativeAccuracy = relativeAccuracy;
    }

    public double getFunctionEpsilon() {
        return functionEpsilon;
    }

    public void setFunctionEpsilon(double functionEpsilon) {
        this.functionEpsilon = functionEpsilon;
    }
}
