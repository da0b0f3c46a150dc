package com.fenvetro.options.batch;

import com.fenvetro.options.pricing.BlackScholesPricing;
import com.fenvetro.options.pricing.OptionPayoff;
import com.fenvetro.options.pricing.PricingResult;
import com.fenvetro.options.pricing.PricingTypeEnum;
import com.fenvetro.options.pricing.VanillaParams;

import org.junit.Assert;
import org.junit.Test;

/**
 * Runs batches as a caller does and compares them with Black-Scholes pricings of the same options,
 * then checks the calls the calculator refuses.
 */
public class BatchCalculatorTest {
    private static final double EPS = 1e-9;

    /**
     * Options of strikes 80 to 120 step 40 / (n - 1), calls and puts in turn, with a price when
     * the volatility is NaN.
     */
    private static VanillaParams option(int i, int n, double volatility, double price) {
        VanillaParams p = new VanillaParams();
        p.setUnderlying(100);
        p.setStrike(80 + 40.0 * i / (n - 1));
        p.setExpiration(0.5);
        p.setVolatility(volatility);
        p.setInterestRate(0.05);
        p.setDividendYield(0.02);
        p.setPayoff(i % 2 == 0 ? OptionPayoff.CALL : OptionPayoff.PUT);
        p.setPrice(price);
        return p;
    }

    /**
     * Sets n options of volatility 0.1 to 0.4 and checks price and delta of each against
     * Black-Scholes.
     */
    private static void assertPricedLikeBlackScholes(BatchCalculator calc, int n) {
        calc.setNOptions(n);
        calc.setResults(PricingResult.PRICE, PricingResult.DELTA);
        for (int i = 0; i < n; i++)
            calc.setOption(i, option(i, n, 0.1 + 0.3 * i / n, Double.NaN));
        calc.computeBatch();
        for (int i = 0; i < n; i++) {
            BlackScholesPricing bs = new BlackScholesPricing();
            bs.computePrice(option(i, n, 0.1 + 0.3 * i / n, Double.NaN));
            Assert.assertEquals(bs.get(PricingResult.PRICE), calc.getResult(i, 0), EPS);
            Assert.assertEquals(bs.get(PricingResult.DELTA), calc.getResult(i, 1), EPS);
        }
    }

    @Test
    public void testPriceAndImpliedVolatility() {
        try (BatchCalculator calc = BatchCalculator.create(new BatchCalculatorCapabilities())) {
            calc.setParallelism(1);
            assertPricedLikeBlackScholes(calc, 4);
            // Each option's price from the batch above, solved back for its volatility.
            double[] prices = new double[4];
            for (int i = 0; i < 4; i++)
                prices[i] = calc.getResult(i, 0);
            calc.setResults(PricingResult.IMPLIED_VOLATILITY, PricingResult.PRICE);
            for (int i = 0; i < 4; i++)
                calc.setOption(i, option(i, 4, Double.NaN, prices[i]));
            calc.computeBatch();
            for (int i = 0; i < 4; i++) {
                Assert.assertEquals(0.1 + 0.3 * i / 4, calc.getResult(i, 0), 1e-7);
                Assert.assertEquals(prices[i], calc.getResult(i, 1), 1e-7);
            }
        }
    }

    /**
     * Batches longer than the fork-join threshold, on the common pool (0) and on a pool of its own.
     */
    @Test
    public void testParallelism() {
        try (BatchCalculator calc = BatchCalculator.create(new BatchCalculatorCapabilities())) {
            for (int parallelism : new int[] {0, 2}) {
                calc.setParallelism(parallelism);
                assertPricedLikeBlackScholes(calc, 400);
            }
        }
    }

    /**
     * A type set for all options is used; with null each option's default type, Black-Scholes.
     */
    @Test
    public void testPricingType() {
        try (BatchCalculator calc = BatchCalculator.create(new BatchCalculatorCapabilities())) {
            calc.setParallelism(1);
            calc.setPricingType(PricingTypeEnum.UNKNOWN);
            calc.setNOptions(1);
            calc.setResults(PricingResult.PRICE);
            calc.setOption(0, option(0, 2, 0.2, Double.NaN));
            Assert.assertThrows(UnsupportedOperationException.class, calc::computeBatch);
            calc.setPricingType(null);
            assertPricedLikeBlackScholes(calc, 2);
        }
    }

    @Test
    public void testOptionNotSet() {
        try (BatchCalculator calc = BatchCalculator.create(new BatchCalculatorCapabilities())) {
            calc.setNOptions(2);
            calc.setResults(PricingResult.PRICE);
            calc.setOption(0, option(0, 2, 0.2, Double.NaN));
            Assert.assertThrows(IllegalStateException.class, calc::computeBatch);
        }
    }

    @Test
    public void testNeitherPriceNorImpliedVolatility() {
        try (BatchCalculator calc = BatchCalculator.create(new BatchCalculatorCapabilities())) {
            Assert.assertThrows(IllegalArgumentException.class, () -> calc.setResults(PricingResult.DELTA));
        }
    }

    @Test
    public void testClosed() {
        BatchCalculator calc = BatchCalculator.create(new BatchCalculatorCapabilities());
        calc.setNOptions(1);
        calc.setResults(PricingResult.PRICE);
        calc.setOption(0, option(0, 2, 0.2, Double.NaN));
        calc.computeBatch();
        calc.close();
        Assert.assertThrows(IllegalStateException.class, () -> calc.getResult(0, 0));
        Assert.assertThrows(IllegalStateException.class, calc::computeBatch);
    }
}
