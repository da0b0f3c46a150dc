package com.fenvetro.options.pricing;

import com.fenvetro.options.util.Normal;

import java.util.ArrayList;
import java.util.List;

/**
 * Black-Scholes pricing of any params: vanilla options get the results of
 * {@link BlackScholesPricing}, European single-barrier calls and puts the Merton/Reiner-Rubinstein
 * price (rebate paid at the hit), and two stacked barriers (a barrier option whose base is another
 * one) the price that the Ikeda-Kunitomo double knock-out series gives through in/out parity. The
 * Greeks of barrier options come from finite differences.
 */
public class BlackScholesUniversalPricing extends Pricing {
    /**
     * A bound on the terms of the double barrier series on each side; they vanish far sooner.
     */
    private static final int MAX_SERIES_TERMS = 10000;

    private final BlackScholesPricing vanilla = new BlackScholesPricing();

    @Override
    public PricingType type() {
        return PricingTypeEnum.UNIVERSAL_BLACK_SCHOLES;
    }

    /**
     * Log-normal European options: vanilla ones, and calls and puts under one barrier or two
     * stacked ones, of which only the outer one may have a rebate.
     */
    @Override
    public boolean isApplicable(PricingParams params) {
        if (params.getModel() != ProcessModel.LOG_NORMAL || params.getStyle() != OptionStyle.EUROPEAN)
            return false;
        if (!(params.getOption() instanceof BarrierOptionParams))
            return true;
        OptionParams base = ((BarrierOptionParams) params.getOption()).getBase();
        if (base instanceof BarrierOptionParams && (((BarrierOptionParams) base).getBase() instanceof BarrierOptionParams ||
            ((BarrierOptionParams) base).getCashRebate() != 0))
            return false;
        return params.getPayoff() == OptionPayoff.CALL || params.getPayoff() == OptionPayoff.PUT;
    }

    @Override
    protected double computePriceImpl(PricingParams params) {
        if (!(params.getOption() instanceof BarrierOptionParams))
            return vanilla.computePrice(params);
        if (!isApplicable(params))
            return Double.NaN;
        BarrierOptionParams barrier = (BarrierOptionParams) params.getOption();
        double vanillaPrice = MertonReinerRubinsteinBarrierPricing.vanillaPrice(params);
        if (barrier.getBase() instanceof BarrierOptionParams)
            return stackedPrice(params, vanillaPrice, (BarrierOptionParams) barrier.getBase(), barrier);
        return MertonReinerRubinsteinBarrierPricing.price(params, vanillaPrice, barrier.getBarrierType(),
            barrier.getBarrier(), barrier.getCashRebate(), false);
    }

    /**
     * Vanilla options answer every result but the implied volatility as Black-Scholes does.
     */
    @Override
    protected double getImpl(PricingParams params, PricingResult result) {
        if (!(params.getOption() instanceof BarrierOptionParams) && result != PricingResult.IMPLIED_VOLATILITY) {
            vanilla.computePrice(params);
            return vanilla.get(result);
        }
        return super.getImpl(params, result);
    }

    @Override
    protected Pricing cloneDerivativeNode() {
        return new BlackScholesUniversalPricing();
    }

    /**
     * The option pays when the conditions of both barriers hold. Writing a knock-in condition as
     * one minus the knock-out one turns the price into a sum of knock-out prices with no barrier,
     * one, or a lower and an upper one (two barriers on the same side act as the nearer one). The
     * outer barrier's rebate is paid at expiration when the conditions do not hold.
     */
    private static double stackedPrice(PricingParams params, double vanillaPrice, BarrierOptionParams inner,
        BarrierOptionParams outer)
    {
        // terms {sign, lower, upper}: + or - the option knocked out below lower or above upper
        List<double[]> terms = new ArrayList<>();
        terms.add(new double[] { 1, 0, Double.POSITIVE_INFINITY });
        for (BarrierOptionParams barrier : new BarrierOptionParams[] { inner, outer }) {
            BarrierType type = barrier.getBarrierType();
            double h = barrier.getBarrier();
            List<double[]> next = new ArrayList<>();
            for (double[] term : terms) {
                double[] out = type.isDown() ? new double[] { term[0], Math.max(term[1], h), term[2] } :
                    new double[] { term[0], term[1], Math.min(term[2], h) };
                if (type.isIn()) {
                    next.add(term);
                    out[0] = -out[0];
                }
                next.add(out);
            }
            terms = next;
        }
        double rebate = outer.getCashRebate();
        double price = 0;
        double survival = 0;
        for (double[] term : terms) {
            price += term[0] * knockOutPrice(params, vanillaPrice, term[1], term[2]);
            if (rebate != 0)
                survival += term[0] * knockOutSurvival(params, term[1], term[2]);
        }
        if (rebate == 0)
            return price;
        return price + rebate * (Math.exp(-params.getInterestRate() * params.getExpiration()) - survival);
    }

    /**
     * The price without rebate of the option knocked out at or below lower and at or above upper
     * (0 and infinity: no such barrier).
     */
    private static double knockOutPrice(PricingParams params, double vanillaPrice, double lower, double upper) {
        if (lower <= 0 && upper == Double.POSITIVE_INFINITY)
            return vanillaPrice;
        if (upper == Double.POSITIVE_INFINITY)
            return MertonReinerRubinsteinBarrierPricing.price(params, vanillaPrice, BarrierType.DOWN_OUT, lower, 0, false);
        if (lower <= 0)
            return MertonReinerRubinsteinBarrierPricing.price(params, vanillaPrice, BarrierType.UP_OUT, upper, 0, false);
        double s = params.getUnderlying();
        if (s <= lower || s >= upper)
            return 0;
        double k = params.getStrike();
        if (params.getPayoff() == OptionPayoff.CALL) {
            double from = Math.max(k, lower);
            return from >= upper ? 0 : corridor(params, lower, upper, from, upper, true) -
                k * corridor(params, lower, upper, from, upper, false);
        }
        double to = Math.min(k, upper);
        return to <= lower ? 0 : k * corridor(params, lower, upper, lower, to, false) -
            corridor(params, lower, upper, lower, to, true);
    }

    /**
     * The value of 1 paid at expiration if the underlying stays above lower and below upper.
     */
    private static double knockOutSurvival(PricingParams params, double lower, double upper) {
        double s = params.getUnderlying();
        double t = params.getExpiration();
        double sigma = params.getVolatility();
        double r = params.getInterestRate();
        double q = params.getDividendYield();
        if (lower <= 0 && upper == Double.POSITIVE_INFINITY)
            return Math.exp(-r * t);
        if (upper == Double.POSITIVE_INFINITY)
            return MertonReinerRubinsteinBarrierPricing.survival(s, t, sigma, r, q, BarrierType.DOWN_OUT, lower);
        if (lower <= 0)
            return MertonReinerRubinsteinBarrierPricing.survival(s, t, sigma, r, q, BarrierType.UP_OUT, upper);
        if (s <= lower || s >= upper)
            return 0;
        return corridor(params, lower, upper, lower, upper, false);
    }

    /**
     * The Ikeda-Kunitomo series for flat barriers lower < S < upper: the value of S_T (asset) or
     * of 1 (cash) paid at expiration when from < S_T < to and neither barrier was touched. Term n
     * is the image of the density at the n-th reflection pair; the terms on both sides are added
     * from the middle out until they no longer change the sum.
     */
    private static double corridor(PricingParams params, double lower, double upper, double from, double to,
        boolean asset)
    {
        double s = params.getUnderlying();
        double t = params.getExpiration();
        double sigma = params.getVolatility();
        double r = params.getInterestRate();
        double q = params.getDividendYield();
        double v = sigma * Math.sqrt(t);
        if (!(v > 0))
            return Double.NaN;
        // the exponent of the image weights, and d = (ln(..) + (b + sigma^2 / 2) t) / v, less v for cash
        double e = 2 * (r - q) / (sigma * sigma) + (asset ? 1 : -1);
        double shift = (r - q + sigma * sigma / 2) * t / v - (asset ? 0 : v);
        double lnUL = Math.log(upper / lower);
        double lnLS = Math.log(lower / s);
        double sum = 0;
        for (int n = 0; n <= MAX_SERIES_TERMS; n++) {
            double term = 0;
            for (int m : n == 0 ? new int[] { 0 } : new int[] { n, -n }) {
                double a = 2 * m * lnUL;
                term += weighted(m * e * lnUL, cdfDifference((Math.log(s / from) + a) / v + shift,
                    (Math.log(s / to) + a) / v + shift));
                term -= weighted(e * (lnLS - m * lnUL), cdfDifference((Math.log(lower * lower / (from * s)) - a) / v + shift,
                    (Math.log(lower * lower / (to * s)) - a) / v + shift));
            }
            sum += term;
            if (n > 0 && Math.abs(term) <= 1e-17 * Math.abs(sum))
                break;
        }
        return (asset ? s * Math.exp(-q * t) : Math.exp(-r * t)) * sum;
    }

    /**
     * exp(logWeight) * x, which is 0 for x = 0 even where the weight alone overflows.
     */
    private static double weighted(double logWeight, double x) {
        return x == 0 ? 0 : Math.signum(x) * Math.exp(logWeight + Math.log(Math.abs(x)));
    }

    /**
     * N(a) - N(b) for a >= b, from the upper tails when both are positive so that it keeps its
     * precision there.
     */
    private static double cdfDifference(double a, double b) {
        return b > 0 ? Normal.cdf(-b) - Normal.cdf(-a) : Normal.cdf(a) - Normal.cdf(b);
    }
}
