package com.fenvetro.options.pricing;

import com.fenvetro.options.util.Normal;

/**
 * Prices European and American options on a log-normal process by an explicit finite-difference
 * scheme for the Black-Scholes equation on a grid of log prices, with a single discrete cash
 * dividend when the params have one. The grid has about nSteps points (space times time steps),
 * spans a number of standard deviations that grows with nSteps, and keeps the variance of a time
 * step at most a third of the squared space step: at a third the scheme is of fourth order for
 * the heat equation. The spot lies on a grid point, so the price, DELTA, GAMMA and THETA are read
 * from the grid; the other Greeks come from finite differences of prices.
 * <p>
 * The payoff is smoothed by starting the scheme a few time steps before expiration from the
 * Black-Scholes value of the European option (at least the exercise value for an American
 * option), so that the price is a smooth function of every input. A European option without
 * dividends whose payoff is certain (no volatility or time left, or a non-positive strike) has
 * the closed-form value and Greeks of {@link BlackScholesPricing}.
 */
public class ExplicitFiniteDifferencePricing extends Pricing {

    /**
     * A part of the drift of the log price, r - q - sigma^2 / 2. The removed drift is taken out
     * of the difference equations by a grid that moves with it. Of the drift that is left, the
     * offset drift is differenced on the side it goes to, which keeps the weights of a step
     * positive at any drift but adds |drift| dx / 2 to the variance rate; the rest is differenced
     * centrally.
     */
    public enum Drift {
        NONE, COST_OF_CARRY, VARIANCE, FULL;

        double rate(double costOfCarry, double volatility) {
            switch (this) {
            case COST_OF_CARRY:
                return costOfCarry;
            case VARIANCE:
                return -volatility * volatility / 2;
            case FULL:
                return costOfCarry - volatility * volatility / 2;
            default:
                return 0;
            }
        }
    }

    private static final long DEFAULT_N_STEPS = 100000;
    /**
     * The largest ratio of the variance of a time step to the squared space step.
     */
    private static final double LAMBDA = 1 / 3.0;
    /**
     * Time steps before expiration that the Black-Scholes value replaces.
     */
    private static final int SMOOTHING_STEPS = 3;

    private long nSteps = DEFAULT_N_STEPS;
    private Drift offsetDrift = Drift.NONE;
    private Drift removeDrift = Drift.FULL;
    private double overrideLogPriceRange = Double.NaN;

    /**
     * Results of the last computation: the params the grid was built for and what was read from
     * it, or the params whose certain payoff the Black-Scholes pricing valued.
     */
    private PricingParams gridParams;
    private double gridDelta;
    private double gridGamma;
    private double gridTheta;
    private double minUnderlyingPrice = Double.NaN;
    private double maxUnderlyingPrice = Double.NaN;
    private PricingParams certainParams;
    private final BlackScholesPricing certain = new BlackScholesPricing();

    @ParamsProperty(description = "Number of grid points", min = 1000, max = 100000, step = 1000, logScale = true)
    public long getNSteps() {
        return nSteps;
    }

    /**
     * @param nSteps about how many grid points (space points times time steps) to use.
     */
    public void setNSteps(long nSteps) {
        this.nSteps = nSteps;
        rebuildFiniteDifferenceDerivatives();
    }

    public Drift getOffsetDrift() {
        return offsetDrift;
    }

    public void setOffsetDrift(Drift offsetDrift) {
        this.offsetDrift = offsetDrift;
        rebuildFiniteDifferenceDerivatives();
    }

    public Drift getRemoveDrift() {
        return removeDrift;
    }

    public void setRemoveDrift(Drift removeDrift) {
        this.removeDrift = removeDrift;
        rebuildFiniteDifferenceDerivatives();
    }

    /**
     * Sets the width of the grid in log price instead of the default number of standard
     * deviations; NaN restores the default.
     */
    public void setOverrideLogPriceRange(double overrideLogPriceRange) {
        this.overrideLogPriceRange = overrideLogPriceRange;
        rebuildFiniteDifferenceDerivatives();
    }

    /**
     * @return the lowest underlying price of the grid of the last computation, NaN without one.
     */
    public double getMinUnderlyingPrice() {
        return minUnderlyingPrice;
    }

    /**
     * @return the highest underlying price of the grid of the last computation, NaN without one.
     */
    public double getMaxUnderlyingPrice() {
        return maxUnderlyingPrice;
    }

    @Override
    public PricingType type() {
        return PricingTypeEnum.EXPLICIT_FINITE_DIFFERENCE;
    }

    @Override
    public boolean isApplicable(PricingParams params) {
        return params.getModel() == ProcessModel.LOG_NORMAL && params.getStyle() != OptionStyle.PERPETUAL &&
            !(params.getOption() instanceof BarrierOptionParams);
    }

    @Override
    protected Pricing cloneDerivativeNode() {
        ExplicitFiniteDifferencePricing node = new ExplicitFiniteDifferencePricing();
        node.nSteps = nSteps;
        node.offsetDrift = offsetDrift;
        node.removeDrift = removeDrift;
        node.overrideLogPriceRange = overrideLogPriceRange;
        return node;
    }

    @Override
    protected void appendToString(StringBuilder sb) {
        sb.append("|nSteps=").append(nSteps);
    }

    @Override
    protected double getImpl(PricingParams params, PricingResult result) {
        if (params == certainParams && result instanceof PricingResultEnum && result.derivesFrom() == PricingResult.PRICE)
            return certain.get(result);
        if (params == gridParams) {
            if (result == PricingResult.DELTA)
                return gridDelta;
            if (result == PricingResult.GAMMA)
                return gridGamma;
            if (result == PricingResult.THETA)
                return gridTheta;
        }
        return super.getImpl(params, result);
    }

    /**
     * The number of standard deviations of the log price at expiration that the grid spans on
     * each side, besides the variance: a round fit of what EFDSigmaRangeOptimizer finds best.
     */
    static double sigmaRange(long nSteps) {
        return 4 + 0.33 * Math.log10(nSteps);
    }

    @Override
    protected double computePriceImpl(PricingParams params) {
        gridParams = null;
        certainParams = null;
        minUnderlyingPrice = Double.NaN;
        maxUnderlyingPrice = Double.NaN;
        OptionPayoff payoff = params.getPayoff();
        OptionStyle style = params.getStyle();
        if (params.getModel() != ProcessModel.LOG_NORMAL || style == OptionStyle.PERPETUAL ||
            params.getOption() instanceof BarrierOptionParams || payoff == OptionPayoff.NONE)
            return Double.NaN;
        double s = params.getUnderlying();
        double k = params.getStrike();
        double t = params.getExpiration();
        double sigma = params.getVolatility();
        // the dividend counts when it is paid before expiration, at tauD before it
        DividendParams dividends = params.getDividends();
        double dividend = 0;
        double tauD = Double.NaN;
        if (dividends.getSchedule() == DividendSchedule.SINGLE && dividends.getFirstPaymentTime() > 0 &&
            dividends.getFirstPaymentTime() < t && dividends.getDividendAmount() != 0)
        {
            dividend = dividends.getDividendAmount();
            tauD = t - dividends.getFirstPaymentTime();
        }
        double sigmaT = sigma * Math.sqrt(t);
        if (style == OptionStyle.EUROPEAN && dividend == 0 && (sigmaT == 0 || k <= 0)) {
            certainParams = params;
            return certain.computePrice(params);
        }
        if (!(sigmaT > 0) || !(s > 0))
            return Double.NaN;
        return gridValue(params, s, k, t, sigma, dividend, tauD);
    }

    /**
     * Builds the grid, steps it back from expiration to now and reads the results at the spot.
     * Grid point i stands at time to expiration tau for the underlying price
     * base[i] * exp(m * (t - tau)), where m is the removed drift: the points move with it.
     */
    private double gridValue(PricingParams params, double s, double k, double t, double sigma,
        double dividend, double tauD)
    {
        double r = params.getInterestRate();
        double b = params.getCostOfCarry();
        OptionPayoff payoff = params.getPayoff();
        boolean american = params.getStyle() == OptionStyle.AMERICAN;
        int w = payoff == OptionPayoff.CALL || payoff == OptionPayoff.BINARY_CALL ? 1 : -1;
        boolean binary = payoff == OptionPayoff.BINARY_CALL || payoff == OptionPayoff.BINARY_PUT;
        double sigmaT = sigma * Math.sqrt(t);

        // nX space steps times nT time steps make nSteps points, with nX^2 / (nT c^2) = LAMBDA
        // for a range of c standard deviations. At the default range c depends on nSteps alone,
        // so that the grid changes smoothly with the inputs; the range adds the variance, which
        // parts the medians of the price and of its share-weighted distribution, and so the
        // ratio of the variance of a time step to the squared space step stays below LAMBDA.
        double c = Double.isNaN(overrideLogPriceRange) ? 2 * sigmaRange(nSteps) : overrideLogPriceRange / sigmaT;
        int nX = (int) Math.max(4, Math.round(Math.cbrt(c * c * LAMBDA * nSteps)));
        int nT = (int) Math.max(1, nSteps / nX);
        double dt = t / nT;
        double range = Double.isNaN(overrideLogPriceRange) ? c * sigmaT + sigmaT * sigmaT : overrideLogPriceRange;
        double dx = range / nX;
        if (dividend != 0) {
            // wider by the fall of the forward price at the payment
            double forward = s * Math.exp(b * (t - tauD));
            double fall = forward > dividend ? Math.log(forward / (forward - dividend)) : Double.POSITIVE_INFINITY;
            dx += Math.min(fall, nX * dx) / nX;
        }
        double m = removeDrift.rate(b, sigma);
        double nu = b - sigma * sigma / 2 - m;
        double upwind = Math.abs(offsetDrift.rate(b, sigma));
        int spot = nX / 2;
        double[] base = new double[nX + 1];
        for (int i = 0; i <= nX; i++)
            base[i] = s * Math.exp((i - spot) * dx);

        // start from the European value a few steps before expiration, or at a payment before
        int step = Math.min(SMOOTHING_STEPS, nT);
        double tau = step * dt;
        boolean paid = dividend == 0;
        if (!paid && tauD <= tau) {
            tau = tauD;
            step = (int) (tauD / dt);
            paid = true;
        }
        double[] v = new double[nX + 1];
        double[] u = new double[nX + 1];
        double f = Math.exp(m * (t - tau));
        for (int i = 0; i <= nX; i++) {
            double si = base[i] * f;
            v[i] = european(w, binary, Math.max(si - (paid ? dividend : 0), 0), k, tau, sigma, r, b);
            if (american)
                v[i] = Math.max(v[i], exercise(w, binary, si, k));
        }

        for (; step < nT; step++) {
            double next = step == nT - 1 ? t : (step + 1) * dt;
            if (!paid && tauD <= next) {
                stepBack(v, u, tauD - tau, dx, sigma, nu, upwind, r);
                tau = tauD;
                payDividend(v, u, base, Math.exp(m * (t - tau)), dividend, dx);
                if (american)
                    exercise(v, base, Math.exp(m * (t - tau)), w, binary, k);
                paid = true;
            }
            if (next > tau) {
                stepBack(v, u, next - tau, dx, sigma, nu, upwind, r);
                tau = next;
                if (american)
                    exercise(v, base, Math.exp(m * (t - tau)), w, binary, k);
            }
        }

        double price = v[spot];
        // derivatives by the log price, of fourth order
        double dv = (v[spot - 2] - 8 * v[spot - 1] + 8 * v[spot + 1] - v[spot + 2]) / (12 * dx);
        double d2v = (-v[spot - 2] + 16 * v[spot - 1] - 30 * price + 16 * v[spot + 1] - v[spot + 2]) / (12 * dx * dx);
        gridDelta = dv / s;
        gridGamma = (d2v - dv) / (s * s);
        // THETA = -dV/dt from the equation, 0 where the option is exercised
        gridTheta = american && price <= exercise(w, binary, s, k) ? 0 :
            -(sigma * sigma / 2 * d2v + (b - sigma * sigma / 2) * dv - r * price);
        minUnderlyingPrice = base[0];
        maxUnderlyingPrice = base[nX];
        gridParams = params;
        return price;
    }

    /**
     * One explicit step of length h back in time with exact discounting. The weights of the
     * three neighbours add up to 1 and match the second moment of the step of the log price
     * (drift nu and volatility sigma, plus the numerical diffusion of the drift differenced
     * upwind) and the mean of the step of the price itself, so that a price linear in the
     * underlying stays exact; at both ends of the grid the price is linear in it.
     */
    private static void stepBack(double[] v, double[] u, double h, double dx, double sigma, double nu, double upwind,
        double r)
    {
        double variance = (sigma * sigma * h + upwind * h * dx + nu * nu * h * h) / (dx * dx);
        double upMove = Math.expm1(dx);
        double downMove = Math.expm1(-dx);
        double discount = Math.exp(-r * h);
        double p = (Math.expm1((nu + sigma * sigma / 2) * h) - variance * downMove) / (upMove - downMove);
        double up = discount * p;
        double mid = discount * (1 - variance);
        double down = discount * (variance - p);
        int n = v.length - 1;
        for (int i = 1; i < n; i++)
            u[i] = down * v[i - 1] + mid * v[i] + up * v[i + 1];
        u[0] = u[1] + (u[1] - u[2]) * Math.exp(-dx);
        u[n] = u[n - 1] + (u[n - 1] - u[n - 2]) * Math.exp(dx);
        System.arraycopy(u, 0, v, 0, n + 1);
    }

    /**
     * The value before the payment is the value after it at the underlying price less the
     * dividend: cubic interpolation in log price on the grid, linear in the price below it.
     */
    private static void payDividend(double[] v, double[] u, double[] base, double f, double dividend, double dx) {
        int n = v.length - 1;
        double s0 = base[0] * f;
        double s1 = base[1] * f;
        for (int i = 0; i <= n; i++) {
            double s = base[i] * f - dividend;
            if (s <= s0) {
                u[i] = v[0] + (v[1] - v[0]) * (Math.max(s, 0) - s0) / (s1 - s0);
                continue;
            }
            double x = Math.log(s / s0) / dx;
            int j = Math.max(0, Math.min(n - 3, (int) x - 1));
            double p = x - j;
            u[i] = -v[j] * (p - 1) * (p - 2) * (p - 3) / 6 + v[j + 1] * p * (p - 2) * (p - 3) / 2 -
                v[j + 2] * p * (p - 1) * (p - 3) / 2 + v[j + 3] * p * (p - 1) * (p - 2) / 6;
        }
        System.arraycopy(u, 0, v, 0, n + 1);
    }

    private static void exercise(double[] v, double[] base, double f, int w, boolean binary, double k) {
        for (int i = 0; i < v.length; i++)
            v[i] = Math.max(v[i], exercise(w, binary, base[i] * f, k));
    }

    private static double exercise(int w, boolean binary, double s, double k) {
        return binary ? (w * (s - k) > 0 ? 1 : 0) : Math.max(w * (s - k), 0);
    }

    /**
     * The Black-Scholes value of a European call (w = 1) or put (w = -1), vanilla or binary,
     * with cost of carry b; the discounted forward intrinsic value where the payoff is certain.
     */
    private static double european(int w, boolean binary, double s, double k, double tau, double sigma, double r, double b) {
        double er = Math.exp(-r * tau);
        double a = s * Math.exp((b - r) * tau);
        double c = k * er;
        double v = sigma * Math.sqrt(tau);
        if (s <= 0 || k <= 0 || v == 0)
            return w * (a - c) > 0 ? (binary ? er : w * (a - c)) : 0;
        double d1 = Math.log(a / c) / v + v / 2;
        double d2 = d1 - v;
        return binary ? er * Normal.cdf(w * d2) : w * (a * Normal.cdf(w * d1) - c * Normal.cdf(w * d2));
    }
}
