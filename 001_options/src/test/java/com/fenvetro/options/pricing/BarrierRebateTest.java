package com.fenvetro.options.pricing;

import com.fenvetro.options.util.MathUtil;

import java.util.Locale;

import junit.framework.TestCase;

/**
 * The rebate timing of single barriers and the price of two stacked barriers, at the values that
 * the one-call barrier prices give.
 */
public class BarrierRebateTest extends TestCase {
    private static final double EPS = 1e-8;

    public void testSingleBarrierRebateTiming() {
        UniversalParams params = barrierParams(100, 0.25, 0.08, 0.04, 0.5, 90, BarrierType.DOWN_OUT, 95, 3);
        MertonReinerRubinsteinBarrierPricing pricing = new MertonReinerRubinsteinBarrierPricing();
        assertApproxEquals(9.024567694967, pricing.computePrice(params));
        assertApproxEquals(9.024567694967, new BlackScholesUniversalPricing().computePrice(params));
        pricing.setRebateAtExpiry(true);
        assertApproxEquals(8.952985209397, pricing.computePrice(params));
        assertEquals("MRR{LOG_NORMAL,S=100.0,sigma=0.25,r=0.08,q=0.04,NONE,EUROPEAN,t=0.5,K=90.0,CALL,DOWN_OUT,H=95.0," +
            "rebate=3.0|rebateAtExpiry}", pricing.toString());
    }

    public void testStackedBarriers() {
        UniversalParams params = barrierParams(90, 0.22, 0.0078, -0.004, 100 / 365.0, 100, BarrierType.DOWN_OUT, 84, 0);
        VanillaBarrierOptionParams outer = new VanillaBarrierOptionParams();
        outer.setBase(params.getOption());
        outer.setBarrierType(BarrierType.UP_IN);
        outer.setBarrier(104);
        params.setOption(outer);
        assertApproxEquals(1.0248470622056434, new BlackScholesUniversalPricing().computePrice(params));
        // the single-barrier pricing does not stack barriers
        assertTrue(Double.isNaN(new MertonReinerRubinsteinBarrierPricing().computePrice(params)));
    }

    public void testFarBarrierActsAsNone() {
        UniversalParams single = barrierParams(100, 0.25, 0.05, 0.02, 0.5, 100, BarrierType.DOWN_OUT, 80, 0);
        UniversalParams stacked = barrierParams(100, 0.25, 0.05, 0.02, 0.5, 100, BarrierType.DOWN_OUT, 80, 0);
        VanillaBarrierOptionParams outer = new VanillaBarrierOptionParams();
        outer.setBase(stacked.getOption());
        outer.setBarrierType(BarrierType.UP_OUT);
        outer.setBarrier(1e6);
        stacked.setOption(outer);
        Pricing pricing = new BlackScholesUniversalPricing();
        for (OptionPayoff payoff : new OptionPayoff[] { OptionPayoff.CALL, OptionPayoff.PUT }) {
            single.setPayoff(payoff);
            stacked.setPayoff(payoff);
            assertApproxEquals(pricing.computePrice(single), pricing.computePrice(stacked));
        }
    }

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
        if (!MathUtil.relativelyEquals(value, expected, EPS))
            fail(String.format(Locale.US, "%.12f != %.12f", value, expected));
    }
}
