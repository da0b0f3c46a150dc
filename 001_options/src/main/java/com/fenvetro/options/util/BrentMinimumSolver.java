package com.fenvetro.options.util;

import com.fenvetro.options.function.Function;

/**
 * Brent's minimisation method without derivatives (Brent 1973, chapter 5): golden section
 * search combined with successive parabolic interpolation, for a function with a single
 * minimum on an interval (a minimum at an end point is found too).
 */
public class BrentMinimumSolver {

    /** Thrown when the minimum is not located within the maximum number of iterations. */
    public static class SolutionNotFoundException extends RuntimeException {
        private SolutionNotFoundException(String message) {
            super(message);
        }
    }

    private static final double GOLDEN = (3 - Math.sqrt(5)) / 2;

    private final double relativeAccuracy;
    private final int maxIterations;

    public BrentMinimumSolver() {
        this(1e-10, 1000);
    }

    /**
     * @param relativeAccuracy the minimum is located within relativeAccuracy * max(|x|, 1).
     * @param maxIterations function evaluations allowed before giving up.
     */
    public BrentMinimumSolver(double relativeAccuracy, int maxIterations) {
        this.relativeAccuracy = relativeAccuracy;
        this.maxIterations = maxIterations;
    }

    /**
     * @return the point of the smallest value of f on [a, b].
     * @throws SolutionNotFoundException after maxIterations evaluations.
     */
    public double findSolution(Function f, double a, double b) {
        // x: best point so far, w: second best, v: the previous w, u: the latest point
        double x = a + GOLDEN * (b - a);
        double w = x;
        double v = x;
        double fx = f.value(x);
        double fw = fx;
        double fv = fx;
        double d = 0;
        double e = 0; // the step before last
        for (int iteration = 0; iteration < maxIterations; iteration++) {
            double m = 0.5 * (a + b);
            // With tol = relativeAccuracy * (|x| + 1) / 4 the stop below leaves x within
            // 2 * tol <= relativeAccuracy * max(|x|, 1) of the minimum.
            double tol = 0.25 * relativeAccuracy * (Math.abs(x) + 1);
            double tol2 = 2 * tol;
            if (Math.abs(x - m) <= tol2 - 0.5 * (b - a))
                return x;
            double p = 0;
            double q = 0;
            double r = 0;
            if (Math.abs(e) > tol) {
                // parabola through x, w and v; its vertex is at x + p / q
                r = (x - w) * (fx - fv);
                q = (x - v) * (fx - fw);
                p = (x - v) * q - (x - w) * r;
                q = 2 * (q - r);
                if (q > 0)
                    p = -p;
                else
                    q = -q;
                r = e;
                e = d;
            }
            if (Math.abs(p) < Math.abs(0.5 * q * r) && p > q * (a - x) && p < q * (b - x)) {
                // The parabolic step is smaller than half the one before last and stays inside.
                d = p / q;
                double u = x + d;
                if (u - a < tol2 || b - u < tol2)
                    d = x < m ? tol : -tol;
            } else {
                // golden section step into the larger part
                e = (x < m ? b : a) - x;
                d = GOLDEN * e;
            }
            double u = x + (Math.abs(d) >= tol ? d : Math.copySign(tol, d));
            double fu = f.value(u);
            if (fu <= fx) {
                if (u < x)
                    b = x;
                else
                    a = x;
                v = w;
                fv = fw;
                w = x;
                fw = fx;
                x = u;
                fx = fu;
            } else {
                if (u < x)
                    a = u;
                else
                    b = u;
                if (fu <= fw || w == x) {
                    v = w;
                    fv = fw;
                    w = u;
                    fw = fu;
                } else if (fu <= fv || v == x || v == w) {
                    v = u;
                    fv = fu;
                }
            }
        }
        throw new SolutionNotFoundException("No minimum found in " + maxIterations + " iterations");
    }

    public double getRelativeAccuracy() {
        return relativeAccuracy;
    }

    /**
     * @return the precision of f at the minimum that matches the relative accuracy of x: near
     * a smooth minimum f changes with the square of the distance.
     */
    public double getFunctionEpsilon() {
        return relativeAccuracy * relativeAccuracy;
    }
}
