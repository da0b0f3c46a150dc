/*
 * Tests the Black–Scholes implied-volatility search on edge cases: puts quoted just above their
 * strike, a deep in-the-money call, and a one-day call with a tiny price. BlackScholesExtended
 * replaces two hooks of the search, the upper volatility bound and the price accuracy, so the
 * tests can set the base pricer against these overrides. Each test builds its VanillaParams the
 * same way and checks the returned volatility, and testMaxVol also checks the recorded error.
 */
package com.fenvetro.options.bugs;

import com.fenvetro.options.pricing.BlackScholesPricing;
import com.fenvetro.options.pricing.OptionPayoff;
import com.fenvetro.options.pricing.PricingParams;
import com.fenvetro.options.pricing.PricingVariable;
import com.fenvetro.options.pricing.VanillaParams;

import org.junit.Assert;
import org.junit.Test;

public class ImpliedVolatilityTest {

    /**
     * This is a non-static inner class, so it can only be created from a test instance, as
     * testJumpsInSmile does.
     */
    public class BlackScholesExtended extends BlackScholesPricing {

        public static final double MAX_VOLATILITY = 1000;
        private static final double DXPRICE_RELATIVE_PRICE_ACCURACY = 1e-5;

        @Override
        protected double maxVolatility() {
            // The cap is 1000 / sqrt(T), which keeps σ√T at 1000. For example, T = 0.25 gives 1000
            // / 0.5 = 2000, and a NaN expiration is treated as one year, giving 1000.
            double time2exp = getParams().get(PricingVariable.EXPIRATION);
            if (Double.isNaN(time2exp))
                time2exp = 1;
            return MAX_VOLATILITY / Math.sqrt(time2exp);
        }

        @Override
        protected double getPriceAccuracy(PricingParams params, double optionPrice) {
            // Returns the same 1e-5 for any option price and ignores both arguments.
            return DXPRICE_RELATIVE_PRICE_ACCURACY;
        }
    }

    @Test
    public void testDXOPTIONS45() {
        double und = 0.048;
        double interest = 0.0;
        double yield = 0.0;
        double time2exp = 1.1944975238140538;
        double strike = 7;
        // With zero rates, the quoted price is about 9e-8 above the strike of 7 for an underlying
        // of only 0.048.
        double price = 7.0000000903488955;
        VanillaParams vanillaParams = new VanillaParams();
        vanillaParams.setUnderlying(und);
        vanillaParams.setInterestRate(interest);
        vanillaParams.setDividendYield(yield);
        vanillaParams.setExpiration(time2exp);
        vanillaParams.setStrike(strike);
        vanillaParams.setPayoff(OptionPayoff.PUT);
        vanillaParams.setPrice(price);
        BlackScholesPricing pricing = new BlackScholesPricing();
        double v = pricing.computeImpliedVolatility(vanillaParams);
        // The plain pricer must return exactly 1000 (tolerance 0), the value of the subclass
        // constant.
        Assert.assertEquals(BlackScholesExtended.MAX_VOLATILITY, v, 0);
    }

    @Test
    public void testJumpsInSmile() {
        double und = 4431.844046603919;
        double interest = 0.004725023130380666;
        double yield = 0.014519811755804385;
        double time2exp = 0.1818083904109589;
        // Strike 200 against an underlying near 4432 makes the call deep in the money. Its price
        // of about 4220.33 is almost all discounted intrinsic value, so volatility moves it very
        // little.
        double strike = 200;
        double price = 4220.331925449921;
        VanillaParams vanillaParams = new VanillaParams();
        vanillaParams.setUnderlying(und);
        vanillaParams.setInterestRate(interest);
        vanillaParams.setDividendYield(yield);
        vanillaParams.setExpiration(time2exp);
        vanillaParams.setStrike(strike);
        vanillaParams.setPayoff(OptionPayoff.CALL);
        vanillaParams.setPrice(price);
        BlackScholesPricing pricing = new BlackScholesExtended();
        double v = pricing.computeImpliedVolatility(vanillaParams);
        // The expected volatility is 1.29852 within 1e-5, found under the subclass's cap and fixed
        // accuracy.
        Assert.assertEquals(1.29852, v, 1e-5);
    }

    @Test
    public void testDXOPTIONS3213() {
        double und = 4147.12;
        double interest = 4.41e-6;
        double yield = 0.014499999999999999;
        double time2exp = 1. / 365;
        double strike = 4320;
        double price = 0.00029;
        VanillaParams vanillaParams = new VanillaParams();
        vanillaParams.setUnderlying(und);
        vanillaParams.setInterestRate(interest);
        vanillaParams.setDividendYield(yield);
        vanillaParams.setExpiration(time2exp);
        vanillaParams.setStrike(strike);
        vanillaParams.setPayoff(OptionPayoff.CALL);
        vanillaParams.setPrice(price);
        BlackScholesPricing pricing = new BlackScholesPricing();
        // There is no assertion. The test passes whenever computeImpliedVolatility returns without
        // throwing, and it only prints the value.
        System.out.println(pricing.computeImpliedVolatility(vanillaParams));
    }

    @Test
    public void testMaxVol() {
        double und = 0.0954;
        double interest = 0.0;
        double yield = 0.0;
        double time2exp = 1.1397181755136987;
        double strike = 7;
        double price = 7.00000008762515;
        OptionPayoff payoff = OptionPayoff.PUT;

        VanillaParams vanillaParams = new VanillaParams();
        vanillaParams.setUnderlying(und);
        vanillaParams.setInterestRate(interest);
        vanillaParams.setDividendYield(yield);
        vanillaParams.setExpiration(time2exp);
        vanillaParams.setStrike(strike);
        vanillaParams.setPayoff(payoff);
        vanillaParams.setPrice(price);

        BlackScholesPricing pricing = new BlackScholesPricing();
        double newV = pricing.computeImpliedVolatility(vanillaParams);
        // Same expectation as testDXOPTIONS45 but with a 1e-8 tolerance. Reaching the cap must
        // also leave no volatility calculation error recorded.
        Assert.assertEquals(BlackScholesExtended.MAX_VOLATILITY, newV, 1e-8);
        Assert.assertNull(pricing.getVolatilityCalculationError());
    }
}
