package com.fenvetro.options.function;

import java.util.Arrays;

/**
 * The natural cubic spline through given points: a cubic on each interval between knots, with
 * continuous first and second derivatives and zero second derivative at the end knots. Outside
 * the knots it continues as the tangent line at the nearest end, so data on a line give that
 * line everywhere.
 */
public final class CubicSpline implements Function {

    /** Collects the knots and values; see {@link #newBuilder()}. */
    public static final class Builder {
        private int nPoints;
        private double[] knots;
        private double knotStart;
        private double knotStep;
        private double[] values;

        private Builder() {
        }

        public Builder nPoints(int nPoints) {
            this.nPoints = nPoints;
            return this;
        }

        /** @param knots increasing knot positions, at least nPoints of them. */
        public Builder knots(double[] knots) {
            this.knots = knots;
            return this;
        }

        /** Evenly spaced knots start + i * step. */
        public Builder knots(double start, double step) {
            this.knots = null;
            this.knotStart = start;
            this.knotStep = step;
            return this;
        }

        /** @param values the function values at the knots, at least nPoints of them. */
        public Builder values(double[] values) {
            this.values = values;
            return this;
        }

        public CubicSpline build() {
            if (nPoints < 2)
                throw new IllegalArgumentException("A spline needs at least 2 points: " + nPoints);
            double[] x = new double[nPoints];
            for (int i = 0; i < nPoints; i++)
                x[i] = knots != null ? knots[i] : knotStart + i * knotStep;
            if (values.length < nPoints)
                throw new IllegalArgumentException("Fewer values than points: " + values.length);
            return new CubicSpline(x, Arrays.copyOf(values, nPoints));
        }
    }

    private final double[] x;
    // On [x[i], x[i+1]] with t = x - x[i]: a[i] + b[i] t + c[i] t^2 + d[i] t^3
    private final double[] a;
    private final double[] b;
    private final double[] c;
    private final double[] d;

    public static Builder newBuilder() {
        return new Builder();
    }

    private CubicSpline(double[] x, double[] y) {
        int n = x.length;
        this.x = x;
        a = y;
        b = new double[n];
        c = new double[n];
        d = new double[n];
        double[] h = new double[n - 1];
        double[] slope = new double[n - 1];
        for (int i = 0; i < n - 1; i++) {
            h[i] = x[i + 1] - x[i];
            slope[i] = (y[i + 1] - y[i]) / h[i];
        }
        // c[i] = f''(x[i]) / 2 from the tridiagonal system
        // h[i-1] c[i-1] + 2 (h[i-1] + h[i]) c[i] + h[i] c[i+1] = 3 (slope[i] - slope[i-1]),
        // c[0] = c[n-1] = 0, solved by forward elimination and back substitution. Data on a
        // line have equal slopes, so every c is exactly 0.
        double[] diag = new double[n];
        double[] rhs = new double[n];
        for (int i = 1; i < n - 1; i++) {
            double sub = h[i - 1];
            diag[i] = 2 * (h[i - 1] + h[i]);
            rhs[i] = 3 * (slope[i] - slope[i - 1]);
            if (i > 1) {
                double factor = sub / diag[i - 1];
                diag[i] -= factor * h[i - 1];
                rhs[i] -= factor * rhs[i - 1];
            }
        }
        for (int i = n - 2; i >= 1; i--)
            c[i] = (rhs[i] - h[i] * c[i + 1]) / diag[i];
        for (int i = 0; i < n - 1; i++) {
            b[i] = slope[i] - h[i] * (2 * c[i] + c[i + 1]) / 3;
            d[i] = (c[i + 1] - c[i]) / (3 * h[i]);
        }
        // the tangent at the last knot, used beyond it
        b[n - 1] = b[n - 2] + h[n - 2] * (2 * c[n - 2] + 3 * d[n - 2] * h[n - 2]);
    }

    @Override
    public double value(double x) {
        return derivativeValue(0, x);
    }

    /**
     * @param order 0 for the value, 1 to 3 for the derivatives (higher ones are 0).
     */
    public double derivativeValue(int order, double x) {
        if (x < this.x[0]) {
            // the tangent line at the first knot, where the natural spline has no curvature
            return order == 0 ? a[0] + b[0] * (x - this.x[0]) : order == 1 ? b[0] : 0;
        }
        // Beyond the last knot its coefficients (c and d are 0 there) give the tangent line.
        int i = Arrays.binarySearch(this.x, x);
        if (i < 0)
            i = -i - 2; // the knot below x
        double t = x - this.x[i];
        switch (order) {
            case 0:
                return a[i] + t * (b[i] + t * (c[i] + t * d[i]));
            case 1:
                return b[i] + t * (2 * c[i] + 3 * t * d[i]);
            case 2:
                return 2 * c[i] + 6 * t * d[i];
            case 3:
                return 6 * d[i];
            default:
                return 0;
        }
    }
}
