/*
 * Checks a barrier option pricer in two ways: by in-out parity against Black-Scholes over a scan
 * of vanilla parameters, and against a fixed table of reference prices with a cash rebate. The
 * parity scan runs through ExtendedScanner, which pairs each scanned vanilla params with barrier
 * params for several barrier levels and prices the knock-in and knock-out legs. The table check
 * reuses one UniversalParams and one barrier params object, changing strike, barrier, type, payoff
 * and volatility in place before each pricing.
 */
package com.fenvetro.options.pricing;

import com.fenvetro.options.util.MathUtil;

import java.util.Locale;

import junit.framework.TestCase;

import org.junit.Test;

public class BarrierOptionsTest {

    /**
     * Relative tolerance for the parity sums, checked through MathUtil.relativelyEquals.
     */
    private static final double EPS = 1e-5;

    @Test
    public void testMRR() {
        Pricing mrr = new MertonReinerRubinsteinBarrierPricing();
        checkParity(mrr);
        checkHaugsTestTable(mrr);
    }

    /*
    Next test numbers are taken from Haug's "Complete guide to option pricing formulas".
     */
    private static final double EPS_TEST_DATA = 1e-4;

    /**
     * Column 0 indexes the barriers array (0 down-out, 1 up-out, 2 down-in, 3 up-in); rows with
     * barrier 100 against spot 100 expect exactly the rebate 3 for every payoff and volatility.
     */
    private static final double[][] TEST_DATA = new double[][]{
            //barrier type index, X- Strike, H- barrier, Call(V=25%), Call(V=30%), Put(V=25%), Put(V=30%)

            {0.000000000000, 90.000000000000, 95.000000000000, 9.024600000000, 8.833400000000, 2.279800000000, 2.417000000000},
            {0.000000000000, 100.000000000000, 95.000000000000, 6.792400000000, 7.028500000000, 2.294700000000, 2.425800000000},
            {0.000000000000, 110.000000000000, 95.000000000000, 4.875900000000, 5.413700000000, 2.625200000000, 2.624600000000},
            {0.000000000000, 90.000000000000, 100.000000000000, 3.000000000000, 3.000000000000, 3.000000000000, 3.000000000000},
            {0.000000000000, 100.000000000000, 100.000000000000, 3.000000000000, 3.000000000000, 3.000000000000, 3.000000000000},
            {0.000000000000, 110.000000000000, 100.000000000000, 3.000000000000, 3.000000000000, 3.000000000000, 3.000000000000},
            {1.000000000000, 90.000000000000, 105.000000000000, 2.678900000000, 2.634100000000, 3.776000000000, 4.229300000000},
            {1.000000000000, 100.000000000000, 105.000000000000, 2.358000000000, 2.438900000000, 5.493200000000, 5.803200000000},
            {1.000000000000, 110.000000000000, 105.000000000000, 2.345300000000, 2.431500000000, 7.518700000000, 7.564900000000},
            {2.000000000000, 90.000000000000, 95.000000000000, 7.762700000000, 9.009300000000, 2.958600000000, 3.876900000000},
            {2.000000000000, 100.000000000000, 95.000000000000, 4.010900000000, 5.137000000000, 6.567700000000, 7.798900000000},
            {2.000000000000, 110.000000000000, 95.000000000000, 2.057600000000, 2.851700000000, 11.975200000000, 13.307800000000},
            {2.000000000000, 90.000000000000, 100.000000000000, 13.833300000000, 14.881600000000, 2.284500000000, 3.332800000000},
            {2.000000000000, 100.000000000000, 100.000000000000, 7.849400000000, 9.204500000000, 5.908500000000, 7.263600000000},
            {2.000000000000, 110.000000000000, 100.000000000000, 3.979500000000, 5.304300000000, 11.646500000000, 12.971300000000},
            {3.000000000000, 90.000000000000, 105.000000000000, 14.111200000000, 15.209800000000, 1.465300000000, 2.065800000000},
            {3.000000000000, 100.000000000000, 105.000000000000, 8.448200000000, 9.727800000000, 3.372100000000, 4.422600000000},
            {3.000000000000, 110.000000000000, 105.000000000000, 4.591000000000, 5.835000000000, 7.084600000000, 8.368600000000},
    };

    /**
     * The order must match the type indexes in column 0 of TEST_DATA.
     */
    private static final BarrierType[] barriers = new BarrierType[]{
            BarrierType.DOWN_OUT,
            BarrierType.UP_OUT,
            BarrierType.DOWN_IN,
            BarrierType.UP_IN
    };

    /*
        This test uses Complete guide to option pricing formulas test table.
        See TEST_DATA
     */
    private void checkHaugsTestTable(Pricing barrierOptionPricing) {
        BarrierOptionParams optionParams = new VanillaBarrierOptionParams();
        UniversalParams params = new UniversalParams(new VanillaParams(), optionParams);
        params.setUnderlying(100);
        params.setExpiration(0.5);
        params.setInterestRate(0.08);
        // Spot 100, expiry 0.5, rate 0.08 and cost of carry 0.04, with a cash rebate of 3 for
        // every row.
        params.setCostOfCarry(0.04);
        optionParams.setCashRebate(3);
        for (double[] testCase: TEST_DATA) {
            params.setStrike(testCase[1]);
            optionParams.setBarrier(testCase[2]);

            // The index stored as a double is cast to int, so 2.0 selects DOWN_IN.
            optionParams.setBarrierType(barriers[(int) testCase[0]]);
            optionParams.setPayoff(OptionPayoff.CALL);
            params.setVolatility(0.25);
            assertEqualsTestTable(testCase[3], barrierOptionPricing.computePrice(params));
            params.setVolatility(0.30);
            assertEqualsTestTable(testCase[4], barrierOptionPricing.computePrice(params));


            optionParams.setPayoff(OptionPayoff.PUT);
            params.setVolatility(0.25);
            assertEqualsTestTable(testCase[5], barrierOptionPricing.computePrice(params));
            params.setVolatility(0.30);
            assertEqualsTestTable(testCase[6], barrierOptionPricing.computePrice(params));
        }

    }

    /**
     * Fails when the result differs from the table value by more than 1e-4 in absolute terms.
     */
    private static void assertEqualsTestTable(double expected, double result) {
        if (Math.abs(expected - result) > EPS_TEST_DATA) {
            TestCase.fail(String.format(Locale.US, "%.5f != %.5f", result, expected));
        }
    }

    private void checkParity(Pricing barrierOptionPricing) {
        new ExtendedScanner(new BlackScholesPricing(), barrierOptionPricing).scan();
    }

    /**
     * Overrides processParams and reads the inherited params p, pricing both legs at each of the
     * barrier levels 90, 100 and 110.
     */
    private static class ExtendedScanner extends VanillaParamsScanner {
        private static final double[] BARRIERS = new double[] { 90, 100, 110 };

        /**
         * One barrier params instance is reused for every barrier and type, so the type is set
         * right before each pricing.
         */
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
         * The vanilla pricer receives p itself, while the barrier params take p as their base
         * inside a fresh UniversalParams for each barrier.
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

                // Down barriers are checked only with spot strictly above the barrier and up
                // barriers only strictly below it, so a spot equal to the barrier skips both
                // checks.
                if (p.getUnderlying() > h) {
                    barrierOptionParams.setBarrierType(BarrierType.DOWN_IN);
                    double priceDI = barrierOptionPricing.computePrice(paramsForBarrierPricing);
                    barrierOptionParams.setBarrierType(BarrierType.DOWN_OUT);
                    double priceDO = barrierOptionPricing.computePrice(paramsForBarrierPricing);

                    // Knock-in plus knock-out must equal the plain European price within relative
                    // EPS.
                    BarrierOptionsTest.assertApproxEquals(price, priceDI + priceDO);
                }

                if (p.getUnderlying() < h) {
                    barrierOptionParams.setBarrierType(BarrierType.UP_IN);
                    double priceUI = barrierOptionPricing.computePrice(paramsForBarrierPricing);
                    barrierOptionParams.setBarrierType(BarrierType.UP_OUT);
                    double priceUO = barrierOptionPricing.computePrice(paramsForBarrierPricing);

                    BarrierOptionsTest.assertApproxEquals(price, priceUI + priceUO);
                }
            }
        }
    }

    private static void assertApproxEquals(double expected, double result) {
        if (!MathUtil.relativelyEquals(result, expected, EPS)) {
            TestCase.fail(String.format(Locale.US, "%.12f != %.12f", result, expected));
        }
    }
}
