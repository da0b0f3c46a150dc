/*
 * Checks implied-volatility solving and repricing of the Bjerksund–Stensland pricer, in its
 * one-boundary variant, for American options close to expiry. Each test fills one VanillaParams
 * with market data. Two of the tests also run an independent root search with commons-math's
 * BrentSolver over the pricer's own price function and compare that volatility with the one from
 * computeImpliedVolatility. The solver lambdas write each trial volatility into the shared params,
 * so after a solve the params hold the last volatility tried.
 */
package com.fenvetro.options.bugs;

import com.fenvetro.options.pricing.BjerksundStenslandPricing;
import com.fenvetro.options.pricing.OptionPayoff;
import com.fenvetro.options.pricing.OptionStyle;
import com.fenvetro.options.pricing.PricingResult;
import com.fenvetro.options.pricing.VanillaParams;

import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.analysis.solvers.BrentSolver;
import org.junit.Assert;
import org.junit.Test;

public class BjerksundStensladSUPDXFDTest {

    @Test
    public void testSUPDXFD6799() {
        BjerksundStenslandPricing pricing = new BjerksundStenslandPricing();
        pricing.setVariant(BjerksundStenslandPricing.Variant.ONE_BOUNDARY);
        VanillaParams params = new VanillaParams();
        params.setStyle(OptionStyle.AMERICAN);
        params.setPayoff(OptionPayoff.PUT);
        params.setUnderlying(1472.713);
        params.setStrike(660);
        params.setExpiration(0.005479);
        // The setup is a far out-of-the-money put (strike 660 against 1472.713) about two days
        // from expiry, with a negative dividend yield and a quoted price of 0.0001.
        params.setDividendYield(-0.008887);
        params.setInterestRate(0.020489);
        params.setPrice(0.0001);
        // The library result is taken before the lambda starts overwriting the volatility held in
        // params.
        double vol = pricing.computeImpliedVolatility(params);
        // difference between the model price at volatility x and the market price
        UnivariateFunction f = x -> {
            params.setVolatility(x);
            return pricing.computePrice(params) - params.getPrice();
        };
        double minIV = 0.001;
        double maxIV = 10;
        // The arguments are relative and absolute accuracy 1e-6 on volatility and 1e-8 on the
        // price difference. solve allows 1000 evaluations and needs the difference to change sign
        // between 0.001 and 10; otherwise commons-math throws instead of returning.
        BrentSolver bs = new BrentSolver(1e-6, 1e-6, 1e-8);
        double privateIV = bs.solve(1000, f, minIV, maxIV);
        Assert.assertTrue(!Double.isNaN(privateIV));
        Assert.assertTrue(!Double.isNaN(vol));
        // Here the two searches only need to agree within 0.001, looser than the 1e-6 required in
        // the next test.
        Assert.assertEquals(privateIV, vol, 1e-3);
    }

    @Test
    public void testSUPDXFD6643() {
        BjerksundStenslandPricing pricing = new BjerksundStenslandPricing();
        VanillaParams params = new VanillaParams();
        params.setDividendYield(0.10679043506376192);
        params.setExpiration(0.002739726027);
        params.setStyle(OptionStyle.AMERICAN);
        params.setInterestRate(0.0001);
        params.setStrike(190);
        params.setPrice(0.0399);
        // The first solver evaluation overwrites this volatility before any price is computed.
        params.setVolatility(0.50001);
        params.setUnderlying(200.43);
        params.setPayoff(OptionPayoff.PUT);

        pricing.setVariant(BjerksundStenslandPricing.Variant.ONE_BOUNDARY);

        // difference between the model price at volatility x and the market price
        UnivariateFunction f = x -> {
            params.setVolatility(x);
            return pricing.computePrice(params) - params.getPrice();
        };
        double minIV = 0.001;
        double maxIV = 10;
        BrentSolver bs = new BrentSolver(1e-6, 1e-6, 1e-8);
        double privateIV = bs.solve(1000, f, minIV, maxIV);
        // Repricing at the root checks that the solver's stopping tolerances leave the model price
        // within 1e-6 of the quoted 0.0399.
        params.setVolatility(privateIV);
        double price = pricing.computePrice(params);

        Assert.assertEquals(price, params.getPrice(), 1e-6);

        // When the library search starts, params still carry privateIV as their volatility.
        double vol = pricing.computeImpliedVolatility(params);
        Assert.assertFalse(Double.isNaN(vol));
        Assert.assertEquals(privateIV, vol, 1e-6);
    }

    @Test
    public void testSUPDXFD6607() {
        BjerksundStenslandPricing pricing = new BjerksundStenslandPricing();
        VanillaParams params = new VanillaParams();
        params.setDividendYield(0.108);
        params.setInterestRate(0.001);
        params.setExpiration(0.09014931506849315);
        params.setStyle(OptionStyle.AMERICAN);
        params.setStrike(25);
        params.setPrice(18.525);
        params.setUnderlying(43.5);
        params.setPayoff(OptionPayoff.CALL);

        pricing.setVariant(BjerksundStenslandPricing.Variant.ONE_BOUNDARY);

        // This call case has no independent solve and is a round trip instead: the price at the
        // implied volatility must reproduce 18.525.
        double vol = pricing.computeImpliedVolatility(params);
        params.setVolatility(vol);
        Assert.assertFalse(Double.isNaN(vol));
        double price = pricing.computePrice(params);
        Assert.assertEquals(price, params.getPrice(), 1e-6);

        double x;
        // The Greeks are read right after computePrice, from the pricer's last computation. Delta
        // must lie in [-1, 1] up to 1e-6 of slack, and gamma must stay below 1.
        x = pricing.get(PricingResult.DELTA);
        Assert.assertTrue(x < 1.000001);
        Assert.assertTrue(x > -1.000001);
        x = pricing.get(PricingResult.GAMMA);
        Assert.assertTrue(x < 1);
    }

}
