/*
 * Checks the American-style pricer in several ways: against European Black-Scholes prices plus
 * tabulated early-exercise premiums, by an implied-volatility round trip, and by agreement with
 * Black-Scholes where no premium is expected. It also requires a strict premium over the
 * zero-volatility value for two short-dated puts, and compares delta and gamma with a fine
 * binomial tree. Each test builds one VanillaParams, changes it in place between calls and reuses
 * the same pricer instances, so results must not depend on earlier calls.
 */
package com.fenvetro.options.pricing;

import org.junit.Assert;
import org.junit.Test;

public class AdesiWhaleyPricingTest {
    /**
     * Absolute tolerance for the book tables and the tree Greeks; the round-trip tests use 1e-6
     * instead.
     */
    private static final double EPSILON = 0.01;

    /**
     * Each row is interest rate, volatility and expiration in years, and the row number is the
     * outer index i in testTable1.
     */
    private double[][] table1Inp = new double[][] {
            {0.08, 0.20, 0.25},
            {0.12, 0.20, 0.25},
            {0.08, 0.40, 0.25},
            {0.08, 0.20, 0.50},
    };

    /**
     * Spot prices for the columns j of the premium tables, all priced against strike 100.
     */
    private double[] table1Price = new double[] {80, 90, 100, 110, 120};

    /**
     * Early-exercise premium of the call over its European price, indexed by [row of
     * table1Inp][spot]; the expected American price is the Black-Scholes price plus this entry.
     */
    private double[][] table1CallEarly = new double[][] {
            {0.00, 0.02, 0.10, 0.46000000000000085, 1.38},
            {0.00, 0.03, 0.12, 0.5399999999999991, 1.5700000000000003},
            {0.02, 0.05, 0.12, 0.25, 0.50},
            {0.02, 0.08, 0.26, 0.80, 2.15},
    };

    /**
     * Same layout for puts; where an entry is zero, the American put must match its European price
     * to within EPSILON.
     */
    private double[][] table1PutEarly = new double[][] {
            {0.01, 0.00, 0.00, 0.00, 0.00},
            {0.04, 0.01, 0.00, 0.00, 0.00},
            {0.03, 0.02, 0.00, 0.00, 0.01},
            {0.03, 0.01, 0.00, 0.00, 0.00},
    };

    // Test cases from Haug's "The complete Guide to Option Pricing Formulas"
    @Test
    public void testTable1() {
        PricingParams p = new VanillaParams();
        p.setStrike(100);
        p.setStyle(OptionStyle.AMERICAN);

        double costOfCarry = -0.04; // the value, used in the book

        BlackScholesPricing bs = new BlackScholesPricing();
        AdesiWhaleyPricing aw = new AdesiWhaleyPricing();
        for (int i = 0; i < table1Inp.length; i++) {
            p.setInterestRate(table1Inp[i][0]);
            p.setVolatility(table1Inp[i][1]);
            p.setExpiration(table1Inp[i][2]);
            // Dividend yield is derived as rate minus cost of carry, so the 0.08 rows use 0.12 and
            // the 0.12 row uses 0.16, which keeps the carry at -0.04 throughout.
            p.setDividendYield(p.getInterestRate() - costOfCarry);
            for (int j = 0; j < table1Price.length; j++) {
                p.setUnderlying(table1Price[j]);

                p.setPayoff(OptionPayoff.CALL);
                double euroPrice = bs.computePrice(p);
                double price = aw.computePrice(p);
                // The payoff is switched on the same params object, so the put below reuses the
                // rate, volatility, expiry and spot set for this cell.
                Assert.assertEquals(String.format("(%d, %d) %s", i, j, "call"), euroPrice + table1CallEarly[i][j], price, EPSILON);

                p.setPayoff(OptionPayoff.PUT);
                euroPrice = bs.computePrice(p);
                price = aw.computePrice(p);
                Assert.assertEquals(String.format("(%d, %d) %s", i, j, "put"), euroPrice + table1PutEarly[i][j], price, EPSILON);
            }
        }
    }

    @Test
    public void testImplVol() {
        double price = 62.218959966794170;
        PricingParams p = new VanillaParams();
        p.setExpiration(0.00234018264840182633);
        p.setStrike(80);
        p.setUnderlying(142.15);
        // Rates are given as discount factors over the expiry and turned into continuous annual
        // rates by convertExponentialRateToClassic.
        p.setInterestRate(convertExponentialRateToClassic(0.99999414956049290136, p.getExpiration()));
        p.setDividendYield(convertExponentialRateToClassic(0.99765671667985974905, p.getExpiration()));

        p.setPrice(price);
        p.setStyle(OptionStyle.AMERICAN);
        p.setPayoff(OptionPayoff.CALL);

        AdesiWhaleyPricing aw = new AdesiWhaleyPricing();
        // Round trip: the volatility solved from the price must reproduce that price to 1e-6 when
        // it is fed back in.
        double iv = aw.computeImpliedVolatility(p);
        // now compute price for computed implied volatility
        p.setVolatility(iv);
        Assert.assertEquals(price, aw.computePrice(p), 1e-6);
    }

    @Test
    public void testPrice() {
        PricingParams p = new VanillaParams();
        p.setExpiration(0.00234018264840182633);
        p.setStrike(80);
        p.setUnderlying(114.54439845749310);
        p.setInterestRate(convertExponentialRateToClassic(0.99999414956049290136, p.getExpiration()));
        // The factor above 1 makes the converted dividend yield negative, a case where an American
        // call carries no early-exercise premium, so the two pricers must agree.
        p.setDividendYield(convertExponentialRateToClassic(1.00046229289749915852, p.getExpiration()));

        p.setVolatility(100.0);
        p.setStyle(OptionStyle.AMERICAN);
        p.setPayoff(OptionPayoff.CALL);

        BlackScholesPricing bs = new BlackScholesPricing();
        double bsPrice = bs.computePrice(p);
        AdesiWhaleyPricing aw = new AdesiWhaleyPricing();
        double awPrice = aw.computePrice(p);
        Assert.assertEquals(awPrice, bsPrice, 1e-6);
    }

    @Test
    public void testComplexRoots() {
        PricingParams p = new VanillaParams();
        p.setExpiration(0.021518264840182648);
        p.setStrike(148.0);
        p.setUnderlying(142.15);
        p.setVolatility(0.16125811951902580);
        p.setInterestRate(-0.075200000000001462);
        p.setDividendYield(-0.10320000000000151);
        p.setStyle(OptionStyle.AMERICAN);
        p.setPayoff(OptionPayoff.PUT);
        AdesiWhaleyPricing aw = new AdesiWhaleyPricing();
        double awPrice = aw.computePrice(p);
        // Only the volatility changes, so computePriceImpl prices the same put at zero volatility,
        // which the test treats as its intrinsic value; the American price must exceed it
        // strictly.
        p.setVolatility(0.0);
        double intrinsic = aw.computePriceImpl(p);
        Assert.assertTrue(awPrice - intrinsic > 0);
    }

    @Test
    public void testLowIntrinsic() {
        PricingParams p = new VanillaParams();
        p.setExpiration(0.00234018264840182633);
        p.setStrike(143.0);
        p.setUnderlying(142.15);
        p.setVolatility(0.058141062709505187);
        // Strike 143 against spot 142.15 leaves 0.85 of intrinsic value, with zero rate and a
        // negative dividend yield over a very short expiry.
        p.setInterestRate(0);
        p.setDividendYield(-0.02);
        p.setStyle(OptionStyle.AMERICAN);
        p.setPayoff(OptionPayoff.PUT);
        AdesiWhaleyPricing aw = new AdesiWhaleyPricing();
        double awPrice = aw.computePrice(p);
        p.setVolatility(0.0);
        double intrinsic = aw.computePriceImpl(p);
        Assert.assertTrue(awPrice - intrinsic > 0);
    }

    @Test
    public void testGreeks() {
        PricingParams p = new VanillaParams();
        p.setUnderlying(90);
        p.setVolatility(0.2);
        p.setInterestRate(0.08);
        p.setDividendYield(0.12);
        p.setStyle(OptionStyle.AMERICAN);
        p.setPayoff(OptionPayoff.CALL);
        p.setExpiration(3);
        p.setStrike(100);

        BinomialTreePricing bt = new BinomialTreePricing();
        bt.setVariant(BinomialTreePricing.Variant.LEISEN_REIMER_TREE);
        // A Leisen-Reimer tree with 10000 steps is the reference for delta and gamma, compared
        // with the absolute tolerance EPSILON.
        bt.setNSteps(10000);
        bt.computePrice(p);
        // Greeks are read from the pricer after computePrice, so they belong to the params priced
        // last.
        double btDelta = bt.get(PricingResult.DELTA);
        double btGamma = bt.get(PricingResult.GAMMA);

        AdesiWhaleyPricing aw = new AdesiWhaleyPricing();
        aw.computePrice(p);
        double awDelta = aw.get(PricingResult.DELTA);
        double awGamma = aw.get(PricingResult.GAMMA);

        Assert.assertEquals(btDelta, awDelta, EPSILON);
        Assert.assertEquals(btGamma, awGamma, EPSILON);

        // This is here to test that calling computePrice twice gives same deltas/gammas
        for (int i = 0; i < 5; i++) {
            // Repricing the unchanged params must give delta and gamma identical to 1e-15, so
            // nothing from a previous call may carry into the next.
            aw.computePrice(p);
            Assert.assertEquals(awDelta, aw.get(PricingResult.DELTA), 1e-15);
            Assert.assertEquals(awGamma, aw.get(PricingResult.GAMMA), 1e-15);
        }
    }

    /**
     * Inverts a discount factor to a continuous rate as -ln(expRate) / expiration; for expRate 1
     * the result is 0, and the explicit check also returns 0 when expiration is 0, where the
     * division would otherwise give NaN.
     */
    private static double convertExponentialRateToClassic(double expRate, double expiration) {
        // treat exponential rates with expiration = 0 as 0% classic rates
        return expiration == 0 && expRate == 1 ? 0.0 : -Math.log(expRate) / expiration;
    }
}
