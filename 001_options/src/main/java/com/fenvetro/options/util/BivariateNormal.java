package com.fenvetro.options.util;

/**
 * The standard bivariate normal distribution: P(X <= x, Y <= y) for standard normal X, Y with
 * correlation rho, by Genz's method (2004, after Drezner and Wesolowsky 1990): Gauss-Legendre
 * quadrature of the integral over the correlation for |rho| < 0.925, and of an asymptotic
 * expansion around |rho| = 1 above.
 */
public final class BivariateNormal {

    private static final double TWO_PI = 2 * Math.PI;
    private static final double HIGH_CORRELATION = 0.925;

    private BivariateNormal() {
    }

    /**
     * The quadrature nodes for one correlation. They depend on rho only, so a caller that
     * evaluates many points with the same rho builds them once.
     */
    public static final class PrecalculatedData {
        private final double rho;
        private final double[] weights;
        // |rho| < 0.925: asin(rho) and sin of the nodes on [0, asin(rho)]
        private final double asinRho;
        private final double[] sin;
        // |rho| >= 0.925: half of sqrt(1 - rho^2), squared nodes on [0, sqrt(1 - rho^2)] and
        // sqrt(1 - node^2)
        private final double halfA;
        private final double[] xs;
        private final double[] rs;

        private PrecalculatedData(double rho) {
            this.rho = rho;
            double r = Math.abs(rho);
            // 6 nodes suffice near rho = 0, more are needed as the integrand gets steeper.
            int n = r < 0.3 ? 6 : r < 0.75 ? 12 : 20;
            double[] t = new double[n];
            weights = new double[n];
            gaussLegendre(t, weights);
            if (r < HIGH_CORRELATION) {
                asinRho = Math.asin(rho);
                sin = new double[n];
                for (int i = 0; i < n; i++)
                    sin[i] = Math.sin(asinRho * (t[i] + 1) / 2);
                halfA = 0;
                xs = rs = null;
            } else {
                asinRho = 0;
                sin = null;
                halfA = Math.sqrt((1 - r) * (1 + r)) / 2;
                xs = new double[n];
                rs = new double[n];
                for (int i = 0; i < n; i++) {
                    xs[i] = MathUtil.sqr(halfA * (t[i] + 1));
                    rs[i] = Math.sqrt(1 - xs[i]);
                }
            }
        }

        public static PrecalculatedData precalc(double rho) {
            return new PrecalculatedData(rho);
        }
    }

    /**
     * @param data nodes made by {@link PrecalculatedData#precalc(double)} for the same rho.
     * @param expAlgorithm the exponential used in the quadrature.
     * @return P(X <= x, Y <= y).
     */
    public static double cdf(double x, double y, double rho, PrecalculatedData data,
                             MathUtil.ExpAlgorithm expAlgorithm) {
        if (data.rho != rho)
            throw new IllegalArgumentException("Data for rho=" + data.rho + " used with rho=" + rho);
        // The method computes the upper probability P(X > h, Y > k), which equals the lower one
        // at (-h, -k).
        double h = -x;
        double k = -y;
        double hk = h * k;
        double[] w = data.weights;
        double bvn = 0;
        if (data.sin != null) {
            double hs = (h * h + k * k) / 2;
            for (int i = 0; i < w.length; i++) {
                double sn = data.sin[i];
                bvn += w[i] * expAlgorithm.exp((sn * hk - hs) / (1 - sn * sn));
            }
            return bvn * data.asinRho / (2 * TWO_PI) + Normal.cdf(-h) * Normal.cdf(-k);
        }
        if (rho < 0) {
            // P(X > h, Y > k) = P(X > h) - P(X > h, -Y > -k), and -Y has correlation -rho.
            k = -k;
            hk = -hk;
        }
        if (Math.abs(rho) < 1) {
            double a = 2 * data.halfA;
            double as = a * a;
            double bs = (h - k) * (h - k);
            double c = (4 - hk) / 8;
            double d = (12 - hk) / 16;
            bvn = a * expAlgorithm.exp(-(bs / as + hk) / 2)
                    * (1 - c * (bs - as) * (1 - d * bs / 5) / 3 + c * d * as * as / 5);
            // Guard against exp overflow times a vanishing factor.
            if (hk > -160) {
                double b = Math.sqrt(bs);
                bvn -= expAlgorithm.exp(-hk / 2) * Math.sqrt(TWO_PI) * Normal.cdf(-b / a) * b
                        * (1 - c * bs * (1 - d * bs / 5) / 3);
            }
            for (int i = 0; i < w.length; i++) {
                double xs = data.xs[i];
                double rs = data.rs[i];
                bvn += data.halfA * w[i]
                        * (expAlgorithm.exp(-bs / (2 * xs) - hk / (1 + rs)) / rs
                        - expAlgorithm.exp(-(bs / xs + hk) / 2) * (1 + c * xs * (1 + d * xs)));
            }
            bvn = -bvn / TWO_PI;
        }
        if (rho > 0)
            return bvn + Normal.cdf(-Math.max(h, k));
        bvn = -bvn;
        if (k > h)
            bvn += Normal.cdf(k) - Normal.cdf(h);
        return bvn;
    }

    /**
     * Fills the nodes and weights of the Gauss-Legendre rule on [-1, 1] with t.length points:
     * the roots of the Legendre polynomial P_n found by Newton's method.
     */
    private static void gaussLegendre(double[] t, double[] w) {
        int n = t.length;
        for (int i = 0; i < (n + 1) / 2; i++) {
            double z = Math.cos(Math.PI * (i + 0.75) / (n + 0.5));
            double dp = 0;
            double dz = 1;
            // Newton converges quadratically; the bound only guards against rounding cycles.
            for (int iteration = 0; iteration < 100 && Math.abs(dz) > 1e-15; iteration++) {
                // P_n(z) by the three-term recurrence, P_n' from P_n and P_(n-1)
                double p0 = 1;
                double p1 = z;
                for (int j = 2; j <= n; j++) {
                    double p2 = ((2 * j - 1) * z * p1 - (j - 1) * p0) / j;
                    p0 = p1;
                    p1 = p2;
                }
                dp = n * (z * p1 - p0) / (z * z - 1);
                dz = p1 / dp;
                z -= dz;
            }
            t[i] = -z;
            t[n - 1 - i] = z;
            w[i] = w[n - 1 - i] = 2 / ((1 - z * z) * dp * dp);
        }
    }
}
