/*
 * Checks BjerksundStenslandPricing on American options in several ways. Prices are compared
 * against a reference table for three variants, and implied volatility is solved back to the
 * table's volatility. Further cases cover the minimum volatility, a zero-volatility implied solve,
 * rows from a tab-separated resource file, and a price-to-volatility round trip. Within a loop,
 * one VanillaParams and one pricing object are changed in place, so each step depends on the
 * fields left by the step before. The variant must be set before computePrice, and getPrice reads
 * the result of the most recent computePrice call.
 */
package com.fenvetro.options.pricing;

import com.fenvetro.options.util.MathUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests implementation of {@link BjerksundStenslandPricing}
 *
 * Each row of {@link #TEST_DATA} used by {@link #test()} and {@link #testImpliedVolatility()} holds:
 * 1) volatility, dividend yield and underlying price;
 * 2) call prices for the one boundary, two boundaries and combined variants;
 * 3) put prices for the one boundary, two boundaries and combined variants.
 * Values are compared with 1% relative difference limit.
 */
public class BjerksundStenslandPricingTest {

    /**
     * The same bound also applies to implied volatility, so a table volatility of 0.2 accepts
     * results of roughly 0.198 to 0.202.
     */
    private static final double EPS = 0.01; // comparator eps

    /**
     * There are 15 rows of 9 values each, and both loops step by 9, so the array length must stay
     * a multiple of 9. Strike 100, rate 0.08 and expiry 3 come from the tests, not the table. In
     * the row with yield 0.08 and underlying 100, the yield equals the rate and the underlying
     * equals the strike, and the call and put columns match: 11.64, 11.68, 11.71.
     */
    private static final double[] TEST_DATA = {0.2, 0.12, 80, 2.3, 2.32, 2.34, 25.61, 25.64, 25.66,
            0.2, 0.12, 90, 4.71, 4.74, 4.76, 20.04, 20.07, 20.09,
            0.2, 0.12, 100, 8.44, 8.47, 8.5, 15.47, 15.49, 15.5,
            0.2, 0.12, 110, 13.74, 13.77, 13.8, 11.78, 11.8, 11.81,
            0.2, 0.12, 120, 20.85, 20.86, 20.88, 8.87, 8.88, 8.89,
            0.2, 0.08, 80, 3.95, 3.97, 3.99, 22.12, 22.14, 22.15,
            0.2, 0.08, 90, 7.2, 7.23, 7.26, 16.14, 16.17, 16.2,
            0.2, 0.08, 100, 11.64, 11.68, 11.71, 11.64, 11.68, 11.71,
            0.2, 0.08, 110, 17.24, 17.28, 17.31, 8.31, 8.35, 8.38,
            0.2, 0.08, 120, 23.93, 23.95, 23.98, 5.89, 5.91, 5.94,
            0.2, 0.04, 80, 6.88, 6.88, 6.88, 20.32, 20.33, 20.34,
            0.2, 0.04, 90, 11.49, 11.49, 11.49, 13.43, 13.47, 13.5,
            0.2, 0.04, 100, 17.21, 17.21, 17.22, 8.86, 8.91, 8.96,
            0.2, 0.04, 110, 23.84, 23.84, 23.84, 5.83, 5.88, 5.92,
            0.2, 0.04, 120, 31.16, 31.16, 31.17, 3.83, 3.87, 3.9};

    /**
     * Runs the inverse direction. The row's volatility is never written to params; only the table
     * price is set, and computeImpliedVolatility must recover the row's volatility under the
     * variant currently set on the pricer.
     */
    @Test
    public void testImpliedVolatility() {
        BjerksundStenslandPricing pricing = new BjerksundStenslandPricing();
        VanillaParams params = new VanillaParams();
        params.setExpiration(3);
        params.setStyle(OptionStyle.AMERICAN);
        params.setInterestRate(0.08);
        params.setStrike(100);
        // Column offsets in each row: i is volatility, i+1 is dividend yield, i+2 is underlying,
        // i+3 to i+5 are call prices and i+6 to i+8 are put prices, each in the order one
        // boundary, two boundaries, combined.
        for (int i = 0; i < TEST_DATA.length; i += 9) {
            double volatility = TEST_DATA[i];
            params.setDividendYield(TEST_DATA[i + 1]);
            params.setUnderlying(TEST_DATA[i + 2]);
            // call
            params.setPayoff(OptionPayoff.CALL);
            // one boundary
            pricing.setVariant(BjerksundStenslandPricing.Variant.ONE_BOUNDARY);
            pricing.computePrice(params);
            double price = TEST_DATA[i + 3]; // one boundary call
            // The table price is the target the solver inverts. It stays on params until the next
            // variant overwrites it.
            params.setPrice(price);
            double actual = pricing.computeImpliedVolatility(params);
            Assert.assertTrue("For " + params + ", mode = " + pricing.getVariant() + " - expected vol = " + volatility +
                    ", actual vol = " + actual, MathUtil.relativelyEquals(volatility, actual, EPS));
            // two boundaries
            pricing.setVariant(BjerksundStenslandPricing.Variant.TWO_BOUNDARIES);
            pricing.computePrice(params);
            price = TEST_DATA[i + 4]; // two boundaries call
            params.setPrice(price);
            actual = pricing.computeImpliedVolatility(params);
            Assert.assertTrue("For " + params + ", mode = " + pricing.getVariant() + " - expected vol = " + volatility +
                    ", actual vol = " + actual, MathUtil.relativelyEquals(volatility, actual, EPS));
            // combined
            pricing.setVariant(BjerksundStenslandPricing.Variant.COMBINED);
            pricing.computePrice(params);
            price = TEST_DATA[i + 5]; // combined call
            params.setPrice(price);
            actual = pricing.computeImpliedVolatility(params);
            Assert.assertTrue("For " + params + ", mode = " + pricing.getVariant() + " - expected vol = " + volatility +
                    ", actual vol = " + actual, MathUtil.relativelyEquals(volatility, actual, EPS));

            // put
            params.setPayoff(OptionPayoff.PUT);
            // one boundary
            pricing.setVariant(BjerksundStenslandPricing.Variant.ONE_BOUNDARY);
            pricing.computePrice(params);
            price = TEST_DATA[i + 6]; // one boundary put
            params.setPrice(price);
            actual = pricing.computeImpliedVolatility(params);
            Assert.assertTrue("For " + params + ", mode = " + pricing.getVariant() + " - expected vol = " + volatility +
                    ", actual vol = " + actual, MathUtil.relativelyEquals(volatility, actual, EPS));
            // two boundaries
            pricing.setVariant(BjerksundStenslandPricing.Variant.TWO_BOUNDARIES);
            pricing.computePrice(params);
            price = TEST_DATA[i + 7]; // two boundaries put
            params.setPrice(price);
            actual = pricing.computeImpliedVolatility(params);
            Assert.assertTrue("For " + params + ", mode = " + pricing.getVariant() + " - expected vol = " + volatility +
                    ", actual vol = " + actual, MathUtil.relativelyEquals(volatility, actual, EPS));
            // combined
            pricing.setVariant(BjerksundStenslandPricing.Variant.COMBINED);
            pricing.computePrice(params);
            price = TEST_DATA[i + 8]; // combined put
            params.setPrice(price);
            actual = pricing.computeImpliedVolatility(params);
            Assert.assertTrue("For " + params + ", mode = " + pricing.getVariant() + " - expected vol = " + volatility +
                    ", actual vol = " + actual, MathUtil.relativelyEquals(volatility, actual, EPS));
        }
    }

    /**
     * Runs the forward direction. It sets the row's volatility, prices under each variant, and
     * compares getPrice with the table column.
     */
    @Test
    public void test() throws Exception {
        BjerksundStenslandPricing pricing = new BjerksundStenslandPricing();
        VanillaParams params = new VanillaParams();
        params.setExpiration(3);
        params.setStyle(OptionStyle.AMERICAN);
        params.setInterestRate(0.08);
        params.setStrike(100);
        for (int i = 0; i < TEST_DATA.length; i += 9) {
            params.setVolatility(TEST_DATA[i]);
            params.setDividendYield(TEST_DATA[i + 1]);
            params.setUnderlying(TEST_DATA[i + 2]);
            // call
            params.setPayoff(OptionPayoff.CALL);
            // one boundary
            pricing.setVariant(BjerksundStenslandPricing.Variant.ONE_BOUNDARY);
            pricing.computePrice(params);
            double expected = TEST_DATA[i + 3]; // one boundary call
            // This value comes from the computePrice call just above, so the check would read a
            // stale price if that call were removed.
            double actual = pricing.getPrice();
            Assert.assertTrue("For " + params + ", mode = " + pricing.getVariant() + " - expected = " + expected +
                    ", actual = " + actual, MathUtil.relativelyEquals(expected, actual, EPS));
            // two boundaries
            pricing.setVariant(BjerksundStenslandPricing.Variant.TWO_BOUNDARIES);
            pricing.computePrice(params);
            expected = TEST_DATA[i + 4]; // two boundaries call
            actual = pricing.getPrice();
            Assert.assertTrue("For " + params + ", mode = " + pricing.getVariant() + " - expected = " + expected +
                    ", actual = " + actual, MathUtil.relativelyEquals(expected, actual, EPS));
            // combined
            pricing.setVariant(BjerksundStenslandPricing.Variant.COMBINED);
            pricing.computePrice(params);
            expected = TEST_DATA[i + 5]; // combined call
            actual = pricing.getPrice();
            Assert.assertTrue("For " + params + ", mode = " + pricing.getVariant() + " - expected = " + expected +
                    ", actual = " + actual, MathUtil.relativelyEquals(expected, actual, EPS));

            // put
            params.setPayoff(OptionPayoff.PUT);
            // one boundary
            pricing.setVariant(BjerksundStenslandPricing.Variant.ONE_BOUNDARY);
            pricing.computePrice(params);
            expected = TEST_DATA[i + 6]; // one boundary put
            actual = pricing.getPrice();
            Assert.assertTrue("For " + params + ", mode = " + pricing.getVariant() + " - expected = " + expected +
                    ", actual = " + actual, MathUtil.relativelyEquals(expected, actual, EPS));
            // two boundaries
            pricing.setVariant(BjerksundStenslandPricing.Variant.TWO_BOUNDARIES);
            pricing.computePrice(params);
            expected = TEST_DATA[i + 7]; // two boundaries put
            actual = pricing.getPrice();
            Assert.assertTrue("For " + params + ", mode = " + pricing.getVariant() + " - expected = " + expected +
                    ", actual = " + actual, MathUtil.relativelyEquals(expected, actual, EPS));
            // combined
            pricing.setVariant(BjerksundStenslandPricing.Variant.COMBINED);
            pricing.computePrice(params);
            expected = TEST_DATA[i + 8]; // combined put
            actual = pricing.getPrice();
            Assert.assertTrue("For " + params + ", mode = " + pricing.getVariant() + " - expected = " + expected +
                    ", actual = " + actual, MathUtil.relativelyEquals(expected, actual, EPS));
        }
    }

    /**
     * Prices an at-the-money call, with underlying equal to the strike of 100, at the lowest
     * volatility the pricer reports. Only a non-NaN result is required, not a specific value.
     */
    @Test
    public void lowVolatilityTest() throws Exception {
        BjerksundStenslandPricing pricing = new BjerksundStenslandPricing();
        VanillaParams params = new VanillaParams();
        params.setExpiration(3);
        params.setStyle(OptionStyle.AMERICAN);
        params.setInterestRate(0.08);
        params.setStrike(100);
        params.setVolatility(pricing.minVolatility());
        params.setDividendYield(0.04);
        params.setUnderlying(100);
        params.setPayoff(OptionPayoff.CALL);

        pricing.setVariant(BjerksundStenslandPricing.Variant.ONE_BOUNDARY);
        Assert.assertFalse(Double.isNaN(pricing.computePrice(params)));
    }

    /**
     * The target price 525.66 is exactly the underlying 1145.66 minus the strike 620. With zero
     * rate and zero yield, the option is priced at intrinsic value, so the implied volatility must
     * come out as zero within 1e-8.
     */
    @Test
    public void test21() {
        BjerksundStenslandPricing pricing = new BjerksundStenslandPricing();
        VanillaParams params = new VanillaParams();
        params.setExpiration(0.008209665144596652);
        params.setStyle(OptionStyle.AMERICAN);
        params.setInterestRate(0);
        params.setStrike(620);
        params.setDividendYield(0);
        params.setUnderlying(1145.66);
        params.setPayoff(OptionPayoff.CALL);
        params.setPrice(525.66);
        pricing.setVariant(BjerksundStenslandPricing.Variant.ONE_BOUNDARY);
        Assert.assertTrue(MathUtil.relativelyEquals(pricing.computeImpliedVolatility(params), 0, 1e-8));
    }

    /**
     * Underlying 75.9, expiry 0.4, strike 82 and the call payoff stay fixed. Each line of the
     * resource file supplies the rate, dividend yield, volatility and expected price, in that
     * order. No variant is set, so the pricer's default applies, and prices must match within a
     * relative 1e-6.
     */
    @Test
    public void testWithOldCalculations() throws Exception {
        VanillaParams params = new VanillaParams();
        double S = 75.9;
        double t = 0.4;
        double K = 82;
        params.set(PricingVariable.UNDERLYING, S);
        params.set(PricingVariable.EXPIRATION, t);
        params.set(PricingVariable.STRIKE, K);
        params.setPayoff(OptionPayoff.CALL);
        params.setStyle(OptionStyle.AMERICAN);
        BjerksundStenslandPricing bs = new BjerksundStenslandPricing();

        InputStream inputStream = BjerksundStenslandPricingTest.class.getClassLoader()
            .getResourceAsStream("interest_dividend_volatility_test.txt");
        // Fails the test at once if the resource is not on the test classpath, rather than failing
        // later inside the reader.
        Assert.assertNotNull(inputStream);

        // Closing the reader closes the resource stream too, also when an assertion fails.
        try (BufferedReader inputReader = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            while ((line = inputReader.readLine()) != null) {
                String[] test = line.split("\t");
                // Skips lines with fewer than four fields. A blank line, for example, splits into
                // a single empty field.
                if (test.length < 4)
                    continue;
                double r = Double.parseDouble(test[0]);
                double d = Double.parseDouble(test[1]);
                double sigma = Double.parseDouble(test[2]);
                params.set(PricingVariable.INTEREST_RATE, r);
                params.set(PricingVariable.DIVIDEND_YIELD, d);
                params.set(PricingVariable.VOLATILITY, sigma);
                double price = bs.computePrice(params);
                // NaN is checked separately so that the failure message names it directly, instead
                // of appearing as a plain mismatch.
                Assert.assertFalse("NaN value for test: " + params, Double.isNaN(price));
                double expectedPrice = Double.parseDouble(test[3]);
                Assert.assertTrue("Failed for test: " + params + "\n" +
                    "BjS price:\t" + price + "\n" +
                    "Expected:\t" + expectedPrice, MathUtil.relativelyEquals(price, expectedPrice, 1e-06));
            }
        }
    }

    /**
     * Runs a deep in-the-money put round trip. The target price 148.5165432472891 sits about
     * 0.0265 above the intrinsic value of 148.49 (150 minus 1.51). The solved volatility must
     * reprice to the target within 1e-8, and that repriced value must solve back to the same
     * volatility within 1e-6.
     */
    @Test
    public void testDxOptions57() {
        VanillaParams params = new VanillaParams();
        double S = 1.51;
        double t = 0.06586790436326738;
        double K = 150;
        double r = 0.190481032669978;
        double q = 0;
        double V = 148.5165432472891;
        OptionPayoff payoff = OptionPayoff.PUT;
        params.set(PricingVariable.UNDERLYING, S);
        params.set(PricingVariable.EXPIRATION, t);
        params.set(PricingVariable.STRIKE, K);
        params.setPayoff(payoff);
        params.setStyle(OptionStyle.AMERICAN);
        params.set(PricingVariable.INTEREST_RATE, r);
        params.set(PricingVariable.DIVIDEND_YIELD, q);
        params.setPrice(V);
        BjerksundStenslandPricing bs = new BjerksundStenslandPricing();
        double vol = bs.computeImpliedVolatility(params);
        Assert.assertFalse(Double.isNaN(vol));

        // Each stage works on a copy. The price is set to NaN so that only the solved volatility
        // feeds the repricing.
        params = params.copy();
        params.set(PricingVariable.VOLATILITY, vol);
        params.setPrice(Double.NaN);
        double newPrice = bs.computePrice(params);
        Assert.assertEquals(V, newPrice, 1e-8);

        params = params.copy();
        params.setPrice(newPrice);
        // Clearing the volatility means the second solve starts from newPrice alone, not from the
        // value found in the first solve.
        params.setVolatility(Double.NaN);
        double newVol = bs.computeImpliedVolatility(params);
        Assert.assertEquals(vol, newVol, 1e-6);
    }
}
