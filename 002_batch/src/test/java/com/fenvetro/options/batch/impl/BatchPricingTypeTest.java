/*
 * Finds the BATCH pricing type by name among the cases of PricingType and PricingTypeEnum. It
 * prices a European put with it and checks the price, delta, vega, theta and a finite-difference
 * gamma against Black-Scholes. It then gives the option a market price of 12 and checks that one
 * price computation also solves for the implied volatility and reprices the option at it.
 */
package com.fenvetro.options.batch.impl;

import com.fenvetro.options.pricing.BlackScholesPricing;
import com.fenvetro.options.pricing.FiniteDifferenceDerivativePricing;
import com.fenvetro.options.pricing.OptionPayoff;
import com.fenvetro.options.pricing.Pricing;
import com.fenvetro.options.pricing.PricingResult;
import com.fenvetro.options.pricing.PricingType;
import com.fenvetro.options.pricing.PricingTypeEnum;
import com.fenvetro.options.pricing.VanillaParams;
import com.fenvetro.options.util.CaseClassLoader;

import org.junit.Assert;
import org.junit.Test;

/**
 * The BATCH pricing type, found among the registered pricing types and used as any Pricing.
 */
public class BatchPricingTypeTest {
    @Test
    public void testPriceAndImpliedVolatility() {
        PricingType type = CaseClassLoader.caseSet(PricingType.class, PricingTypeEnum.class).getByString("BATCH");
        Pricing pricing = type.createPricing();
        // The created pricing must report the very type instance it was made from.
        Assert.assertSame(type, pricing.type());

        VanillaParams p = new VanillaParams();
        p.setUnderlying(100);
        p.setStrike(110);
        p.setExpiration(0.5);
        p.setVolatility(0.2);
        p.setInterestRate(0.01);
        p.setDividendYield(0.03);
        p.setPayoff(OptionPayoff.PUT);
        Assert.assertTrue(pricing.isApplicable(p));
        BlackScholesPricing bs = new BlackScholesPricing();
        Assert.assertEquals(bs.computePrice(p), pricing.computePrice(p), 1e-12);
        for (PricingResult result : new PricingResult[] {PricingResult.DELTA, PricingResult.VEGA, PricingResult.THETA})
            Assert.assertEquals(bs.get(result), pricing.get(result), 1e-12);
        // Finite differences of prices of the pricing's clones leave its own results as they are.
        Pricing fd = new FiniteDifferenceDerivativePricing(pricing);
        // Gamma gets the looser tolerance of a finite difference. The next check then shows that
        // the wrapped pricing still holds its own price.
        Assert.assertEquals(bs.get(PricingResult.GAMMA), fd.get(PricingResult.GAMMA), 1e-6);
        Assert.assertEquals(bs.get(PricingResult.PRICE), pricing.get(PricingResult.PRICE), 1e-12);

        // With an option price, a price computation also yields the implied volatility.
        p.setPrice(12);
        // The reference implied volatility comes from the Black-Scholes solver on the same params
        // with the price 12.
        double iv = bs.computeImpliedVolatility(p);
        pricing.computePrice(p);
        Assert.assertEquals(iv, pricing.get(PricingResult.IMPLIED_VOLATILITY), 1e-12);
        Assert.assertEquals(iv, pricing.computeImpliedVolatility(p), 1e-12);
        // Repricing at the solved volatility gives back 12 only to the solver's precision, so this
        // check uses 1e-7 rather than 1e-12.
        Assert.assertEquals(12, pricing.get(PricingResult.PRICE), 1e-7);
        // Delta is compared with the one bs holds after its implied-volatility solve.
        Assert.assertEquals(bs.get(PricingResult.DELTA), pricing.get(PricingResult.DELTA), 1e-12);
    }
}
