/*
 * Builds the same down-and-out call twice and wraps one copy in an up-and-out barrier at 1e6, far
 * above the underlying of 100. Universal Black-Scholes must give that stacked option the same call
 * and put prices as the single barrier. For the stacked params, the Merton/Reiner-Rubinstein
 * pricing must return NaN.
 */
package com.fenvetro.options.pricing;

import com.fenvetro.options.util.MathUtil;

import java.util.Locale;

import junit.framework.TestCase;

/**
 * Stacked barriers: a second barrier too far away to be hit leaves the price of the single one,
 * and the single-barrier pricing does not price two.
 */
public class StackedBarrierTest extends TestCase {
    private static final double EPS = 1e-8;

    public void testFarBarrierActsAsNone() {
        UniversalParams single = barrierParams(100, 0.25, 0.05, 0.02, 0.5, 100, BarrierType.DOWN_OUT, 80, 0);
        UniversalParams stacked = barrierParams(100, 0.25, 0.05, 0.02, 0.5, 100, BarrierType.DOWN_OUT, 80, 0);
        // The outer barrier takes the first barrier option as its base, so stacked then holds an
        // up-and-out on a down-and-out.
        VanillaBarrierOptionParams outer = new VanillaBarrierOptionParams();
        outer.setBase(stacked.getOption());
        outer.setBarrierType(BarrierType.UP_OUT);
        outer.setBarrier(1e6);
        stacked.setOption(outer);
        Pricing pricing = new BlackScholesUniversalPricing();
        for (OptionPayoff payoff : new OptionPayoff[] { OptionPayoff.CALL, OptionPayoff.PUT }) {
            // The payoff is switched on both params together, so each pass compares one option,
            // priced once alone and once stacked.
            single.setPayoff(payoff);
            stacked.setPayoff(payoff);
            assertApproxEquals(pricing.computePrice(single), pricing.computePrice(stacked));
        }
        assertTrue(Double.isNaN(new MertonReinerRubinsteinBarrierPricing().computePrice(stacked)));
    }

    /**
     * The same VanillaParams serves as both the params' values and the barrier option's base. The
     * payoff starts as CALL and the callers switch it.
     */
    private static UniversalParams barrierParams(double s, double sigma, double r, double q, double t, double k,
        BarrierType type, double h, double rebate)
    {
        VanillaParams vanilla = new VanillaParams();
        vanilla.setUnderlying(s);
        vanilla.setVolatility(sigma);
        vanilla.setInterestRate(r);
        vanilla.setDividendYield(q);
        vanilla.setExpiration(t);
        vanilla.setStrike(k);
        vanilla.setPayoff(OptionPayoff.CALL);
        VanillaBarrierOptionParams barrier = new VanillaBarrierOptionParams();
        barrier.setBase(vanilla);
        barrier.setBarrierType(type);
        barrier.setBarrier(h);
        barrier.setCashRebate(rebate);
        return new UniversalParams(vanilla, barrier);
    }

    private static void assertApproxEquals(double expected, double value) {
        // Relative comparison with EPS. On failure both values show to 12 decimals, with US
        // formatting so that the decimal mark is a dot.
        if (!MathUtil.relativelyEquals(value, expected, EPS))
            fail(String.format(Locale.US, "%.12f != %.12f", value, expected));
    }
}
