/*
 * Tests the normal-model European pricer: prices, the full set of Greeks for a call and a put, and
 * implied volatility recovered from prices. Volatility is given in price units rather than as a
 * fraction, for instance 20 on a spot of 100. Results are read back through get after
 * computePrice, and each check passes its own relative tolerance to assertApproxEquals.
 */
package com.fenvetro.options.pricing;

import com.fenvetro.options.util.MathUtil;

import java.util.Locale;

import junit.framework.TestCase;

public class BachelierPricingTest extends TestCase {
    public void testZeroYield() {
        VanillaParams p = new VanillaParams();
        p.setUnderlying(100);
        p.setStrike(100);
        p.setExpiration(1);
        p.setVolatility(20);
        p.setInterestRate(0.05);
        p.setDividendYield(0);

        p.setStyle(OptionStyle.EUROPEAN);
        p.setPayoff(OptionPayoff.CALL);
        p.setModel(ProcessModel.NORMAL);
        BachelierPricing pr = new BachelierPricing();
        pr.computePrice(p);

        assertApproxEquals(10.450583572186, pr, PricingResult.PRICE, 0.02);
    }

    public void testZeroYieldAndIR() {
        VanillaParams p = new VanillaParams();
        p.setUnderlying(55);
        p.setStrike(55);
        p.setExpiration(1);
        p.setVolatility(8.25);
        p.setInterestRate(0);
        p.setDividendYield(0);

        p.setStyle(OptionStyle.EUROPEAN);
        p.setPayoff(OptionPayoff.CALL);
        p.setModel(ProcessModel.NORMAL);
        BachelierPricing pr = new BachelierPricing();
        pr.computePrice(p);

        assertApproxEquals(3.288190845818, pr, PricingResult.PRICE, 0.001);

        p.setPrice(3.288);
        // Setting a price and pricing again is expected to make the pricer fill IMPLIED_VOLATILITY
        // as well, which should come back near the 8.25 used to produce that price.
        pr.computePrice(p);

        assertApproxEquals(8.25, pr, PricingResult.IMPLIED_VOLATILITY, 0.01);
    }

    public void testNonZeroYield() {
        VanillaParams p = new VanillaParams();
        p.setUnderlying(100);
        p.setStrike(110);
        p.setExpiration(0.5);
        p.setVolatility(20);
        p.setInterestRate(0.01);
        p.setDividendYield(0.03);

        p.setStyle(OptionStyle.EUROPEAN);
        p.setPayoff(OptionPayoff.CALL);
        p.setModel(ProcessModel.NORMAL);
        BachelierPricing pr = new BachelierPricing();

        pr.computePrice(p);
        assertApproxEquals(1.941212268582,      pr, PricingResult.PRICE,  0.09);
        assertApproxEquals(0.246448627815,      pr, PricingResult.DELTA,  0.01);
        assertApproxEquals(0.022143794586,      pr, PricingResult.GAMMA,  0.01);
        assertApproxEquals(-3.91644953904,      pr, PricingResult.THETA,  0.5);
        assertApproxEquals(-0.01074125663,      pr, PricingResult.ONE_DAY_THETA,  0.01);
        assertApproxEquals(0.2214379458678,     pr, PricingResult.VEGA,   0.01);
        assertApproxEquals(11.35182525645,      pr, PricingResult.RHO,    0.4);


        // Only the payoff changes; the gamma and vega expectations stay the same as for the call,
        // while price, delta, theta and rho differ.
        p.setPayoff(OptionPayoff.PUT);
        pr.computePrice(p);
        assertApproxEquals(12.88139101947,      pr, PricingResult.PRICE,  0.02);
        assertApproxEquals(-0.748663311788,     pr, PricingResult.DELTA,  0.1);
        assertApproxEquals(0.022143794586,      pr, PricingResult.GAMMA,  0.01);
        assertApproxEquals(-5.777271630738,     pr, PricingResult.THETA,  0.5);
        assertApproxEquals(-0.015839691024,     pr, PricingResult.ONE_DAY_THETA,  0.01);
        assertApproxEquals(0.2214379458678,     pr, PricingResult.VEGA,   0.01);
        assertApproxEquals(-43.37386109913,     pr, PricingResult.RHO,    0.4);
    }

    /**
     * Reads one result from the pricer and fails, printing both values in US locale, when
     * MathUtil.relativelyEquals rejects them at tolerance eps.
     */
    private void assertApproxEquals(double expected, Pricing pr, PricingResult v, double eps) {
        double value = pr.get(v);
        if (!MathUtil.relativelyEquals(value, expected, eps)) {
            fail(String.format(Locale.US, "%s = %.12f != %.12f", v, value, expected));
        }
    }

    public void testImpliedVolatility() {
        VanillaParams p = new VanillaParams();

        double spot = 100;
        p.setUnderlying(spot);

        p.setExpiration(1.0);
        p.setDividendYield(0);

        p.setStyle(OptionStyle.EUROPEAN);
        p.setPayoff(OptionPayoff.CALL);
        p.setModel(ProcessModel.NORMAL);
        BachelierPricing pr = new BachelierPricing();


        // Grid of relative volatility, moneyness and rate: sigma0 grows by a factor of 4 from 0.1
        // (0.1, 0.4, 1.6 up to 1638.4) and is scaled by spot, so volatilities run from 10 to about
        // 163840 price units.
        for (double sigma0 = 0.1 ; sigma0 < 4000 ; sigma0 *= 4) {
            for (double k0 = 0.6 ; k0 <= 1.4 ;  k0 += 0.2) {
                for (double r = 0 ; r <= 0.2 ;  r += 0.02) {
                    p.setVolatility(sigma0 * spot);
                    p.setInterestRate(r);
                    p.setStrike(spot * k0);

                    // The price computed at the known volatility becomes the target, so the solver
                    // must return that volatility within relative 1e-4.
                    p.setPrice(pr.computePrice(p));

                    double iv = pr.computeImpliedVolatility(p);
                    assertTrue(MathUtil.relativelyEquals(iv,  sigma0 * spot, 1e-4));
                }
            }
        }
    }
}
