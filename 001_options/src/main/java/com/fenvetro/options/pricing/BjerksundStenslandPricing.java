package com.fenvetro.options.pricing;

import com.fenvetro.options.util.BivariateNormal;
import com.fenvetro.options.util.MathUtil;

/**
 * The Bjerksund-Stensland closed-form approximation of American calls and puts: the option is
 * valued as if it were exercised when the underlying first reaches a trigger price. The 1993
 * variant has one flat trigger until expiration, the 2002 variant a higher trigger until the
 * golden-section time t1 = (sqrt(5) - 1) / 2 * t and a lower one after it; the combined variant
 * is 2 * TWO_BOUNDARIES - ONE_BOUNDARY, which cancels much of the error of both. Puts are priced
 * as calls by the put-call transformation P(S, K, r, q) = C(K, S, q, r). Derivatives come from
 * finite differences.
 */
public class BjerksundStenslandPricing extends Pricing {

    public enum Variant {
        ONE_BOUNDARY, TWO_BOUNDARIES, COMBINED
    }

    /**
     * t1 / t, and the correlation sqrt(t1 / t) of the log price at t1 and at t.
     */
    private static final double T1_SHARE = (Math.sqrt(5) - 1) / 2;
    private static final double RHO = Math.sqrt(T1_SHARE);
    private static final BivariateNormal.PrecalculatedData POSITIVE_RHO = BivariateNormal.PrecalculatedData.precalc(RHO);
    private static final BivariateNormal.PrecalculatedData NEGATIVE_RHO = BivariateNormal.PrecalculatedData.precalc(-RHO);

    private Variant variant = Variant.COMBINED;

    @ParamsProperty(description = "Exercise boundary")
    public Variant getVariant() {
        return variant;
    }

    public void setVariant(Variant variant) {
        this.variant = variant;
        rebuildFiniteDifferenceDerivatives();
    }

    @Override
    public PricingType type() {
        return PricingTypeEnum.BJERKSUND_STENSLAND;
    }

    @Override
    public boolean isApplicable(PricingParams params) {
        return EarlyExercise.isApplicable(params);
    }

    @Override
    protected double computePriceImpl(PricingParams params) {
        if (!EarlyExercise.isApplicable(params))
            return Double.NaN;
        double w = EarlyExercise.payoffSign(params);
        double s = params.getUnderlying();
        double k = params.getStrike();
        double t = params.getExpiration();
        // The log-normal process depends on the volatility only through its magnitude, so a
        // negative one prices like its magnitude; root searches may step below zero.
        double sigma = Math.abs(params.getVolatility());
        double r = params.getInterestRate();
        double q = params.getDividendYield();
        if (!(s > 0 && k > 0 && t >= 0))
            return Double.NaN;
        if (sigma * Math.sqrt(t) == 0)
            return EarlyExercise.certainValue(w, s, k, t, r, q);
        Call call = w > 0 ? new Call(s, k, t, sigma, r, q) : new Call(k, s, t, sigma, q, r);
        return call.value(variant);
    }

    @Override
    protected Pricing cloneDerivativeNode() {
        BjerksundStenslandPricing pricing = new BjerksundStenslandPricing();
        pricing.variant = variant;
        return pricing;
    }

    /**
     * Without volatility the option has its certain value, so an option price at that value
     * implies zero volatility.
     */
    @Override
    protected double minVolatility() {
        return 0;
    }

    /**
     * Deep in-the-money options that are worth a little more than their intrinsic value imply
     * volatilities in the hundreds.
     */
    @Override
    protected double maxVolatility() {
        return 1000;
    }

    @Override
    protected void appendToString(StringBuilder sb) {
        sb.append("|variant=").append(variant);
    }

    /**
     * An American call on S with strike X, sigma sqrt(t) > 0. Terms that carry large powers of
     * prices are summed as exponentials of their logarithms.
     */
    private static final class Call {
        private final double s;
        private final double x;
        private final double t;
        private final double sigma;
        private final double r;
        private final double b;
        private final double beta;
        private final double b0;
        private final double bInf;

        Call(double s, double x, double t, double sigma, double r, double q) {
            this.s = s;
            this.x = x;
            this.t = t;
            this.sigma = sigma;
            this.r = r;
            b = r - q;
            // beta = a + sqrt(a^2 + 2 r / sigma^2), a = 1/2 - b / sigma^2; for a < 0 as
            // 2 r / sigma^2 / (sqrt(...) - a), which does not cancel
            double s2 = sigma * sigma;
            double a = 0.5 - b / s2;
            double root = Math.sqrt(a * a + 2 * r / s2);
            beta = a >= 0 ? a + root : 2 * r / s2 / (root - a);
            // the trigger at expiration and of the perpetual option
            b0 = Math.max(x, r / (r - b) * x);
            bInf = beta / (beta - 1) * x;
        }

        double value(Variant variant) {
            double european = EarlyExercise.europeanValue(1, s, x, t, sigma, r, r - b);
            // Without a positive dividend yield the approximation has no early exercise: the European
            // value, at least the intrinsic one.
            if (b >= r)
                return Math.max(european, s - x);
            switch (variant) {
            case ONE_BOUNDARY:
                return oneBoundary();
            case TWO_BOUNDARIES:
                return twoBoundaries();
            default:
                return 2 * twoBoundaries() - oneBoundary();
            }
        }

        /**
         * The trigger for a remaining time tau: B0 + (Binf - B0) (1 - e^h(tau)) with
         * h(tau) = -(b tau + 2 sigma sqrt(tau)) X^2 / ((Binf - B0) B0). Where b tau + 2 sigma sqrt(tau)
         * is negative (low volatility and b < 0) this would fall below B0, the trigger without
         * volatility, and even below the strike; the trigger is B0 there.
         */
        private double trigger(double tau) {
            double h = -(b * tau + 2 * sigma * Math.sqrt(tau)) * x * x / ((bInf - b0) * b0);
            return b0 - (bInf - b0) * Math.expm1(Math.min(h, 0));
        }

        /**
         * 1993: exercise when S reaches I before t, otherwise at t;
         * C = alpha S^beta - alpha phi(t, beta, I, I) + phi(t, 1, I, I) - phi(t, 1, X, I)
         * - X phi(t, 0, I, I) + X phi(t, 0, X, I), alpha = (I - X) I^-beta.
         */
        private double oneBoundary() {
            double i = trigger(t);
            if (s >= i)
                return s - x;
            double logAlpha = Math.log(i - x) - beta * Math.log(i);
            return Math.exp(logAlpha + beta * Math.log(s)) - phi(logAlpha, t, beta, i, i)
                + phi(0, t, 1, i, i) - phi(0, t, 1, x, i)
                - x * phi(0, t, 0, i, i) + x * phi(0, t, 0, x, i);
        }

        /**
         * 2002: trigger I2 = I(t) until t1 and I1 = I(t - t1) from t1 on, alpha_j = (I_j - X) I_j^-beta;
         * C = alpha2 S^beta - alpha2 phi(t1, beta, I2, I2) + phi(t1, 1, I2, I2) - phi(t1, 1, I1, I2)
         * - X phi(t1, 0, I2, I2) + X phi(t1, 0, I1, I2) + alpha1 phi(t1, beta, I1, I2)
         * - alpha1 psi(beta, I1) + psi(1, I1) - psi(1, X) - X psi(0, I1) + X psi(0, X).
         */
        private double twoBoundaries() {
            double t1 = T1_SHARE * t;
            double i2 = trigger(t);
            double i1 = trigger(t - t1);
            if (s >= i2)
                return s - x;
            double logAlpha1 = Math.log(i1 - x) - beta * Math.log(i1);
            double logAlpha2 = Math.log(i2 - x) - beta * Math.log(i2);
            return Math.exp(logAlpha2 + beta * Math.log(s)) - phi(logAlpha2, t1, beta, i2, i2)
                + phi(0, t1, 1, i2, i2) - phi(0, t1, 1, i1, i2)
                - x * phi(0, t1, 0, i2, i2) + x * phi(0, t1, 0, i1, i2)
                + phi(logAlpha1, t1, beta, i1, i2) - psi(logAlpha1, beta, i1, i2, i1, t1)
                + psi(0, 1, i1, i2, i1, t1) - psi(0, 1, x, i2, i1, t1)
                - x * psi(0, 0, i1, i2, i1, t1) + x * psi(0, 0, x, i2, i1, t1);
        }

        /**
         * e^c phi(tau, gamma, H, I): today's value of S^gamma paid at tau if S is at most H then
         * and has not reached I before, that is
         * e^(c + lambda tau) S^gamma (N(-d1) - (I / S)^kappa N(-d2)) with
         * d1 = (ln(S / H) + m tau) / (sigma sqrt(tau)), d2 = (ln(I^2 / (S H)) + m tau) / (sigma sqrt(tau)),
         * m = b + (gamma - 1/2) sigma^2, lambda = -r + gamma b + gamma (gamma - 1) sigma^2 / 2,
         * kappa = 2 b / sigma^2 + 2 gamma - 1.
         */
        private double phi(double c, double tau, double gamma, double h, double i) {
            double v = sigma * Math.sqrt(tau);
            double drift = (b + (gamma - 0.5) * sigma * sigma) * tau;
            double log = c + lambda(gamma) * tau + gamma * Math.log(s);
            double d1 = (Math.log(s / h) + drift) / v;
            double d2 = (Math.log(i * i / (s * h)) + drift) / v;
            return Math.exp(log + EarlyExercise.logCdf(-d1)) -
                Math.exp(log + kappa(gamma) * Math.log(i / s) + EarlyExercise.logCdf(-d2));
        }

        /**
         * e^c psi(gamma, H, I2, I1, t1): today's value of S^gamma paid at t if S is at most H then,
         * has not reached I2 before t1 nor I1 between t1 and t. With the log price at t1 and at t
         * correlated by rho = sqrt(t1 / t):
         * e^(c + lambda t) S^gamma (M(-e1, -f1, rho) - (I2 / S)^kappa M(-e2, -f2, rho)
         * - (I1 / S)^kappa M(-e3, -f3, -rho) + (I1 / I2)^kappa M(-e4, -f4, -rho)),
         * e1,2 = (ln(S / I1), ln(I2^2 / (S I1)) + m t1) / (sigma sqrt(t1)), e3,4 the same with - m t1,
         * f1..4 = (ln(S / H), ln(I2^2 / (S H)), ln(I1^2 / (S H)), ln(S I1^2 / (H I2^2)) + m t) / (sigma sqrt(t)).
         */
        private double psi(double c, double gamma, double h, double i2, double i1, double t1) {
            double m = b + (gamma - 0.5) * sigma * sigma;
            double v1 = sigma * Math.sqrt(t1);
            double v = sigma * Math.sqrt(t);
            double e1 = (Math.log(s / i1) + m * t1) / v1;
            double e2 = (Math.log(i2 * i2 / (s * i1)) + m * t1) / v1;
            double e3 = (Math.log(s / i1) - m * t1) / v1;
            double e4 = (Math.log(i2 * i2 / (s * i1)) - m * t1) / v1;
            double f1 = (Math.log(s / h) + m * t) / v;
            double f2 = (Math.log(i2 * i2 / (s * h)) + m * t) / v;
            double f3 = (Math.log(i1 * i1 / (s * h)) + m * t) / v;
            double f4 = (Math.log(s * i1 * i1 / (h * i2 * i2)) + m * t) / v;
            double log = c + lambda(gamma) * t + gamma * Math.log(s);
            double kappa = kappa(gamma);
            return term(log, bvn(-e1, -f1, POSITIVE_RHO, RHO))
                - term(log + kappa * Math.log(i2 / s), bvn(-e2, -f2, POSITIVE_RHO, RHO))
                - term(log + kappa * Math.log(i1 / s), bvn(-e3, -f3, NEGATIVE_RHO, -RHO))
                + term(log + kappa * Math.log(i1 / i2), bvn(-e4, -f4, NEGATIVE_RHO, -RHO));
        }

        private double lambda(double gamma) {
            return -r + gamma * b + 0.5 * gamma * (gamma - 1) * sigma * sigma;
        }

        private double kappa(double gamma) {
            return 2 * b / (sigma * sigma) + 2 * gamma - 1;
        }

        private static double bvn(double x, double y, BivariateNormal.PrecalculatedData data, double rho) {
            return BivariateNormal.cdf(x, y, rho, data, MathUtil.JAVA_BUILTIN_EXP);
        }

        /**
         * e^log * probability, 0 where the probability vanishes even if e^log overflows.
         */
        private static double term(double log, double probability) {
            return probability <= 0 ? 0 : Math.exp(log + Math.log(probability));
        }
    }
}
