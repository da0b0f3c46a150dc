package com.fenvetro.options.util;

/**
 * Finite-difference stencils: the points (in steps) and weights that approximate a derivative
 * at 0 as the sum of weight * f(point * step) / step^order. The weights come from Fornberg's
 * algorithm (1988) for arbitrary points.
 */
public final class FiniteDifference {

    private FiniteDifference() {
    }

    /** Where the stencil points lie around 0. */
    public enum Scheme {
        /** 0, 1, -1, 2, -2, ... */
        CENTRAL("C"),
        /** 0, 1, 2, ... */
        FORWARD("F"),
        /** 0, -1, -2, ... */
        BACKWARD("B"),
        /** 0.5, -0.5, 1.5, -1.5, ... */
        HALF_CENTRAL("HC"),
        /** -0.5, 0.5, 1.5, ... */
        HALF_FORWARD("HF"),
        /** 0.5, -0.5, -1.5, ... */
        HALF_BACKWARD("HB");

        private final String tag;

        Scheme(String tag) {
            this.tag = tag;
        }

        /** Point i of the stencil; integer arithmetic where possible, so 0 is never -0.0. */
        private double point(int i) {
            switch (this) {
                case CENTRAL:
                    return i % 2 == 1 ? (i + 1) / 2 : -(i / 2);
                case FORWARD:
                    return i;
                case BACKWARD:
                    return -i;
                case HALF_CENTRAL:
                    return i % 2 == 0 ? i / 2 + 0.5 : -(i / 2 + 0.5);
                case HALF_FORWARD:
                    return i - 0.5;
                default:
                    return 0.5 - i;
            }
        }

        /**
         * @param derivativeOrder the derivative approximated; 0 interpolates f(0).
         * @param nPoints number of stencil points, more than derivativeOrder.
         */
        public Weights weights(int derivativeOrder, int nPoints) {
            if (derivativeOrder < 0 || nPoints <= derivativeOrder)
                throw new IllegalArgumentException("Order " + derivativeOrder + " needs more than "
                        + nPoints + " points");
            double[] points = new double[nPoints];
            for (int i = 0; i < nPoints; i++)
                points[i] = point(i);
            return new Weights(this, points, fornberg(points, derivativeOrder));
        }
    }

    /** The points and weights of one stencil. */
    public static final class Weights {
        private final Scheme scheme;
        private final double[] points;
        private final double[] weights;

        private Weights(Scheme scheme, double[] points, double[] weights) {
            this.scheme = scheme;
            this.points = points;
            this.weights = weights;
        }

        public int nPoints() {
            return points.length;
        }

        /** @return point i in steps from 0. */
        public double point(int i) {
            return points[i];
        }

        public double weight(int i) {
            return weights[i];
        }

        /** E.g. "HC:0.5*1.0,-0.5*-1.0": the scheme tag, then point*weight for each point. */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(scheme.tag).append(':');
            for (int i = 0; i < points.length; i++) {
                if (i > 0)
                    sb.append(',');
                sb.append(points[i]).append('*').append(weights[i]);
            }
            return sb.toString();
        }
    }

    /**
     * Fornberg's recursion: adds the points one at a time, updating the weights of all orders
     * up to m at once.
     *
     * @return the weights of derivative order m at 0.
     */
    private static double[] fornberg(double[] x, int m) {
        int n = x.length;
        double[][] c = new double[n][m + 1]; // [point][order]
        c[0][0] = 1;
        double c1 = 1;
        double c4 = x[0];
        for (int i = 1; i < n; i++) {
            int mn = Math.min(i, m);
            double c2 = 1;
            double c5 = c4;
            c4 = x[i];
            for (int j = 0; j < i; j++) {
                double c3 = x[i] - x[j];
                c2 *= c3;
                if (j == i - 1) {
                    for (int k = mn; k >= 1; k--)
                        c[i][k] = c1 * (k * c[i - 1][k - 1] - c5 * c[i - 1][k]) / c2;
                    c[i][0] = -c1 * c5 * c[i - 1][0] / c2;
                }
                for (int k = mn; k >= 1; k--)
                    c[j][k] = (c4 * c[j][k] - k * c[j][k - 1]) / c3;
                c[j][0] = c4 * c[j][0] / c3;
            }
            c1 = c2;
        }
        double[] w = new double[n];
        for (int i = 0; i < n; i++)
            w[i] = c[i][m];
        return w;
    }
}
