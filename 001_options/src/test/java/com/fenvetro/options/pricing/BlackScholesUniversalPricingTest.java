/*
 * Tests BlackScholesUniversalPricing in four ways. Plain European calls and puts are checked
 * against fixed prices and Greeks to a relative 1e-8. Two stacked barriers are checked for the
 * expected price ordering. Results must become unreadable after any parameter setter is called.
 * Single-barrier options are checked by in/out parity against plain Black-Scholes over a parameter
 * scan, and against a fixed table to an absolute 1e-4.
 */
package com.fenvetro.options.pricing;

import com.fenvetro.options.util.MathUtil;

import java.util.Locale;

import junit.framework.TestCase;

public class BlackScholesUniversalPricingTest extends TestCase {
    private static final double EPS = 1E-8;
    /**
     * Absolute tolerance, because the table values are given to four decimals.
     */
    private static final double EPS_TEST_DATA = 0.0001;

    /**
     * Barrier option test table for a regular call and put including a cash rebate of 3.<br/>
     * Columns: barrier type index, strike, barrier, call price at volatility 0.25 and 0.3,
     * put price at volatility 0.25 and 0.3.
     */
    private static final double[][] TEST_DATA = {
        {2,  90,  95,  7.7627,  9.0093, 2.9586,  3.8769},
        {2, 100,  95,  4.0109,  5.1370, 6.5677,  7.7989},
        {2, 110,  95,  2.0576,  2.8517, 11.9752, 13.3078},

        {2,  90, 100, 13.8333, 14.8816, 2.2845,  3.3328},
        {2, 100, 100,  7.8494,  9.2045, 5.9085,  7.2636},
        {2, 110, 100,  3.9795,  5.3043, 11.6465, 12.9713},

        {3,  90, 105, 14.1112, 15.2098, 1.4653,  2.0658},
        {3, 100, 105,  8.4482,  9.7278, 3.3721,  4.4226},
        {3, 110, 105,  4.5910,  5.8350, 7.0846,  8.3686},
    };

    /**
     * Indexed by the first column of TEST_DATA, so 2 selects DOWN_IN and 3 selects UP_IN; with the
     * underlying at 100, barriers 95 and 100 are down barriers and 105 is an up barrier.
     */
    private static final BarrierType[] barriers = new BarrierType[]{
        BarrierType.DOWN_OUT,
        BarrierType.UP_OUT,
        BarrierType.DOWN_IN,
        BarrierType.UP_IN,
    };

    public void testZeroYield() {
        VanillaParams p = new VanillaParams();
        p.setUnderlying(100.0);
        p.setStrike(100.0);
        p.setExpiration(1.0);
        p.setVolatility(0.2);
        p.setInterestRate(0.05);
        p.setDividendYield(0.0);
        p.setStyle(OptionStyle.EUROPEAN);
        p.setPayoff(OptionPayoff.CALL);

        BlackScholesUniversalPricing pr = new BlackScholesUniversalPricing();
        pr.computePrice(p);
        assertApproxEquals(10.450583572186, pr, PricingResult.PRICE);
    }

    /**
     * bp2 takes bp1 as its base, so up carries a down barrier at 84 and an up barrier. The test
     * relies on later changes to bp1 and bp2 being seen by the next computePrice on up.
     */
    public void testDoubleBarriers() {
        VanillaParams p = new VanillaParams();
        p.setStrike(100);
        p.setUnderlying(90);
        p.setExpiration(100. / 365);
        p.setVolatility(0.22);
        p.setInterestRate(0.0078);
        // A negative dividend yield is accepted here.
        p.setDividendYield(-0.0040);
        p.setPayoff(OptionPayoff.CALL);

        VanillaBarrierOptionParams bp1 = new VanillaBarrierOptionParams();
        bp1.setBase(p);
        bp1.setBarrier(84);
        bp1.setBarrierType(BarrierType.DOWN_OUT);
        VanillaBarrierOptionParams bp2 = new VanillaBarrierOptionParams();
        bp2.setBase(bp1);
        bp2.setBarrierType(BarrierType.UP_IN);
        bp2.setBarrier(104);

        BlackScholesUniversalPricing pricing = new BlackScholesUniversalPricing();
        UniversalParams up = new UniversalParams(p, bp2);

        double price104 = pricing.computePrice(up);
        bp2.setBarrier(101);
        double price101 = pricing.computePrice(up);
        // an up-and-in barrier closer to the underlying is easier to hit, so the option is more valuable
        assertTrue(price104 < price101);

        // Only positivity is asserted for the down-in plus up-out combination.
        bp1.setBarrierType(BarrierType.DOWN_IN);
        bp2.setBarrierType(BarrierType.UP_OUT);
        bp2.setBarrier(104);
        double price = pricing.computePrice(up);
        assertTrue(price > 0);
    }

    public void testNonZeroYield() {
        VanillaParams p = new VanillaParams();
        p.setUnderlying(100.0);
        p.setStrike(110.0);
        p.setExpiration(0.5);
        p.setVolatility(0.2);
        p.setInterestRate(0.01);
        p.setDividendYield(0.03);
        p.setStyle(OptionStyle.EUROPEAN);
        p.setPayoff(OptionPayoff.CALL);

        BlackScholesUniversalPricing pr = new BlackScholesUniversalPricing();
        pr.computePrice(p);

        // The string lists the model and every input, so any change to the toString format breaks
        // this assertion.
        assertEquals("UBS{LOG_NORMAL,S=100.0,sigma=0.2,r=0.01,q=0.03,NONE,EUROPEAN,t=0.5,K=110.0,CALL}",
            pr.toString());

        assertApproxEquals(1.941212268582, pr, PricingResult.PRICE);
        assertApproxEquals(0.246448627815, pr, PricingResult.DELTA);
        assertApproxEquals(0.022143794586, pr, PricingResult.GAMMA);
        assertApproxEquals(-3.916449539040, pr, PricingResult.THETA);
        assertApproxEquals(22.143794586780, pr, PricingResult.VEGA);
        assertApproxEquals(11.351825256450, pr, PricingResult.RHO);
        assertApproxEquals(-12.322431390750, pr, PricingResult.PHI);
        assertApproxEquals(1.276702467676, pr, PricingResult.VANNA);
        assertApproxEquals(60.841370875410, pr, PricingResult.VOMMA);

        // Gamma, vega, vanna and vomma must match the call's values. Call minus put is S·e^(−qT) −
        // K·e^(−rT), which is linear in S and does not depend on σ.
        p.setPayoff(OptionPayoff.PUT);
        pr.computePrice(p);

        assertEquals("UBS{LOG_NORMAL,S=100.0,sigma=0.2,r=0.01,q=0.03,NONE,EUROPEAN,t=0.5,K=110.0,PUT}",
            pr.toString());

        assertApproxEquals(12.881391019470, pr, PricingResult.PRICE);
        assertApproxEquals(-0.738663311788, pr, PricingResult.DELTA);
        assertApproxEquals(0.022143794586, pr, PricingResult.GAMMA);
        assertApproxEquals(-5.777271630738, pr, PricingResult.THETA);
        assertApproxEquals(22.143794586780, pr, PricingResult.VEGA);
        assertApproxEquals(-43.373861099130, pr, PricingResult.RHO);
        assertApproxEquals(36.933165589400, pr, PricingResult.PHI);
        assertApproxEquals(1.276702467676, pr, PricingResult.VANNA);
        assertApproxEquals(60.841370875410, pr, PricingResult.VOMMA);

        // Boundary results are read as NaN for a European option.
        assertTrue(Double.isNaN(pr.get(PricingResult.UP_BOUNDARY)));
        assertTrue(Double.isNaN(pr.get(PricingResult.DN_BOUNDARY)));
    }

    private void assertApproxEquals(double expected, Pricing pr, PricingResult v) {
        double value = pr.get(v);
        if (!MathUtil.relativelyEquals(value, expected, EPS))
            fail(String.format(Locale.US, "%s = %.12f != %.12f", v, value, expected));
    }

    /**
     * Each setter is called with the value already held, yet results must still become unreadable.
     * A setter therefore has to invalidate the pricing even when nothing changes, and computePrice
     * must make results readable again.
     */
    public void testTrackModCount() {
        VanillaParams p = new VanillaParams();
        p.setUnderlying(100.0);
        p.setStrike(110.0);
        p.setExpiration(0.5);
        p.setVolatility(0.2);
        p.setInterestRate(0.01);
        p.setDividendYield(0.03);
        p.setStyle(OptionStyle.EUROPEAN);
        p.setPayoff(OptionPayoff.CALL);

        BlackScholesUniversalPricing pr = new BlackScholesUniversalPricing();
        pr.computePrice(p);
        p.setUnderlying(100.0);
        checkAssertionFailure(pr);
        pr.computePrice(p);
        p.setStrike(100.0);
        checkAssertionFailure(pr);
        pr.computePrice(p);
        p.setExpiration(0.5);
        checkAssertionFailure(pr);
        pr.computePrice(p);
        p.setVolatility(0.2);
        checkAssertionFailure(pr);
        pr.computePrice(p);
        p.setInterestRate(0.01);
        checkAssertionFailure(pr);
        pr.computePrice(p);
        p.setDividendYield(0.03);
        checkAssertionFailure(pr);
        pr.computePrice(p);
        p.setStyle(OptionStyle.EUROPEAN);
        checkAssertionFailure(pr);
        pr.computePrice(p);
        p.setPayoff(OptionPayoff.CALL);
        checkAssertionFailure(pr);
    }

    /**
     * Checks in/out parity against vanilla pricing and the barrier option test table
     * (cost of carry b = 0.04).
     */
    public void testMRR() {
        Pricing mrr = new BlackScholesUniversalPricing();
        checkParity(mrr);
        checkHaugsTestTable(mrr);
    }

    /**
     * Fixes S = 100, T = 0.5, r = 0.08, cost of carry 0.04 and rebate 3. For each row it then
     * prices a call and a put at volatilities 0.25 and 0.3, reusing the same params objects.
     */
    private void checkHaugsTestTable(Pricing barrierOptionPricing) {
        BarrierOptionParams optionParams = new VanillaBarrierOptionParams();
        // Underlying, strike, expiration, rates and volatility are set through params, while
        // barrier, type, rebate and payoff are set through optionParams; both feed computePrice.
        UniversalParams params = new UniversalParams(new VanillaParams(), optionParams);
        params.setUnderlying(100);
        params.setExpiration(0.5);
        params.setInterestRate(0.08);
        params.setCostOfCarry(0.04);
        optionParams.setCashRebate(3.0);

        for (double[] testCase: TEST_DATA) {
            params.setStrike(testCase[1]);
            optionParams.setBarrier(testCase[2]);
            optionParams.setBarrierType(barriers[(int) testCase[0]]);

            optionParams.setPayoff(OptionPayoff.CALL);
            params.setVolatility(0.25);
            assertEqualsTestTable(testCase[3], barrierOptionPricing.computePrice(params));

            params.setVolatility(0.3);
            assertEqualsTestTable(testCase[4], barrierOptionPricing.computePrice(params));

            optionParams.setPayoff(OptionPayoff.PUT);
            params.setVolatility(0.25);
            assertEqualsTestTable(testCase[5], barrierOptionPricing.computePrice(params));

            params.setVolatility(0.3);
            assertEqualsTestTable(testCase[6], barrierOptionPricing.computePrice(params));
        }
    }

    /**
     * Compares absolute difference, since the reference values are rounded to four decimals.
     */
    private static void assertEqualsTestTable(double expected, double result) {
        if (Math.abs(expected - result) > EPS_TEST_DATA) {
            fail(String.format(Locale.US, "%.5f != %.5f", result, expected));
        }
    }

    /**
     * For each scanned parameter set and barrier, the in and out prices must add up to the plain
     * Black-Scholes price.
     */
    private void checkParity(Pricing barrierOptionPricing) {
        new ExtendedScanner(new BlackScholesPricing(), barrierOptionPricing).scan();
    }

    /**
     * Overrides processParams to run the parity checks on the scanner's current p.
     */
    private static class ExtendedScanner extends VanillaParamsScanner {

        private static final double[] BARRIERS = new double[] {90, 100, 110};
        private BarrierOptionParams barrierOptionParams = new VanillaBarrierOptionParams();
        private PricingParams paramsForBS;
        private PricingParams paramsForBarrierPricing;
        private Pricing vanillaPricing;
        private Pricing barrierOptionPricing;

        public ExtendedScanner(Pricing vanillaPricing, Pricing barrierOptionPricing) {
            this.vanillaPricing = vanillaPricing;
            this.barrierOptionPricing = barrierOptionPricing;
        }

        /**
         * One barrier-params object is reused; its base is repointed at p and a fresh
         * UniversalParams wraps both for each barrier.
         */
        private void copyParams(VanillaParams p, double barrier) {
            paramsForBS = p;
            barrierOptionParams.setBase(p);
            barrierOptionParams.setBarrier(barrier);
            paramsForBarrierPricing = new UniversalParams(p, barrierOptionParams);
        }

        @Override
        protected void processParams() {
            for (double h: BARRIERS) {
                copyParams(p, h);
                double price = vanillaPricing.computePrice(paramsForBS);
                // Strict comparisons: an underlying equal to the barrier, e.g. S = 100 with h =
                // 100, checks neither direction.
                if (p.getUnderlying() > h) {
                    barrierOptionParams.setBarrierType(BarrierType.DOWN_IN);
                    double priceDI = barrierOptionPricing.computePrice(paramsForBarrierPricing);
                    barrierOptionParams.setBarrierType(BarrierType.DOWN_OUT);
                    double priceDO = barrierOptionPricing.computePrice(paramsForBarrierPricing);
                    assertApproxEquals(price, priceDI+priceDO);
                }
                if (p.getUnderlying() < h) {
                    barrierOptionParams.setBarrierType(BarrierType.UP_IN);
                    double priceUI = barrierOptionPricing.computePrice(paramsForBarrierPricing);
                    barrierOptionParams.setBarrierType(BarrierType.UP_OUT);
                    double priceUO = barrierOptionPricing.computePrice(paramsForBarrierPricing);
                    assertApproxEquals(price, priceUI+priceUO);
                }
            }
        }
    }

    /**
     * Relative comparison at 1e-8, so parity must hold to about eight significant digits.
     */
    private static void assertApproxEquals(double expected, double result) {
        if (!MathUtil.relativelyEquals(result, expected, EPS))
            fail(String.format(Locale.US, "%.12f != %.12f", result, expected));
    }

    /**
     * Passes only if reading DELTA throws AssertionError; any other exception propagates and fails
     * the test.
     */
    private void checkAssertionFailure(BlackScholesUniversalPricing bs) {
        try {
            bs.get(PricingResult.DELTA);
        } catch (AssertionError e) {
            // ok
            return;
        }
        // Outside the try, or the catch would take this failure for the expected error.
        fail("No exception!");
    }

}
