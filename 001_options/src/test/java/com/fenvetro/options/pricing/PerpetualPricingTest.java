/*
 * Checks how the PERPETUAL option style changes parameter objects and pricings. It removes the
 * expiration from both VanillaParams and UniversalParams, in toString and in the set of pricing
 * variables. PerpetualPricing gives a price for a perpetual call, while
 * ExplicitFiniteDifferencePricing gives none. The pricing tests use one call at S=K=100,
 * volatility 0.2 and rate 0.05, and vary only the dividend yield.
 */
package com.fenvetro.options.pricing;

import com.fenvetro.options.util.MathUtil;

import junit.framework.TestCase;

public class PerpetualPricingTest extends TestCase {
    public void testVanillaToString() {
        VanillaParams p = new VanillaParams();
        assertEquals("VanillaParams{LOG_NORMAL,S=0.0,r=0.0,q=0.0,NONE,EUROPEAN,t=0.0,K=0.0,NONE}", p.toString());
        // Switching the style drops the t field from the string and keeps the other fields in
        // their order.
        p.setStyle(OptionStyle.PERPETUAL);
        assertEquals("VanillaParams{LOG_NORMAL,S=0.0,r=0.0,q=0.0,NONE,PERPETUAL,K=0.0,NONE}", p.toString());
    }

    public void testUniversalToString() {
        UniversalParams p = new UniversalParams();
        assertEquals("UniversalParams{LOG_NORMAL,S=0.0,r=0.0,q=0.0,NONE,EUROPEAN,t=0.0,K=0.0,NONE}", p.toString());
        p.setStyle(OptionStyle.PERPETUAL);
        assertEquals("UniversalParams{LOG_NORMAL,S=0.0,r=0.0,q=0.0,NONE,PERPETUAL,K=0.0,NONE}", p.toString());
    }

    public void testVanillaVars() {
        VanillaParams p = new VanillaParams();
        assertTrue(p.pricingVariables().contains(PricingVariable.EXPIRATION));
        p.setStyle(OptionStyle.PERPETUAL);
        assertFalse(p.pricingVariables().contains(PricingVariable.EXPIRATION));
    }

    public void testUniversalVars() {
        UniversalParams p = new UniversalParams();
        assertTrue(p.pricingVariables().contains(PricingVariable.EXPIRATION));
        p.setStyle(OptionStyle.PERPETUAL);
        assertFalse(p.pricingVariables().contains(PricingVariable.EXPIRATION));
    }

    public void testPerpetualEFD() {
        VanillaParams p = new VanillaParams();
        p.setUnderlying(100);
        p.setStrike(100);
        p.setVolatility(0.2);
        p.setInterestRate(0.05);
        p.setDividendYield(0.03);
        p.setStyle(OptionStyle.PERPETUAL);
        p.setPayoff(OptionPayoff.CALL);
        ExplicitFiniteDifferencePricing pr = new ExplicitFiniteDifferencePricing();
        double v = pr.computePrice(p);
        // For a perpetual option the explicit finite-difference pricing yields NaN instead of a
        // price.
        assertTrue(Double.isNaN(v));
        assertNaNButIV(pr, 0.2);
    }

    /**
     * Covers every PricingResultEnum value; implied volatility is compared exactly and must equal
     * the input volatility even though every other result is NaN.
     */
    private void assertNaNButIV(Pricing pr, double iv) {
        for (PricingResult result : PricingResultEnum.values()) {
            double v = pr.get(result);
            if (result == PricingResult.IMPLIED_VOLATILITY)
                assertEquals(iv, v);
            else
                assertTrue(result + " must be NaN: " + v, Double.isNaN(v));
        }
    }

    public void testPerpetualPricing() {
        VanillaParams p = new VanillaParams();
        p.setUnderlying(100);
        p.setStrike(100);
        p.setVolatility(0.2);
        p.setInterestRate(0.05);
        p.setDividendYield(0.03);
        p.setStyle(OptionStyle.PERPETUAL);
        p.setPayoff(OptionPayoff.CALL);
        PerpetualPricing pr = new PerpetualPricing();
        double v = pr.computePrice(p);
        // The same point as in testPerpetualEFD, where the explicit scheme gave NaN; here a finite
        // value is expected.
        assertTrue(MathUtil.relativelyEquals(v, 35.352057418829865, 1e-8));
    }

    public void testPerpetualSingularGreeks() {
        VanillaParams p = new VanillaParams();
        p.setUnderlying(100);
        p.setStrike(100);
        p.setVolatility(0.2);
        p.setInterestRate(0.05);
        p.setDividendYield(0.0); // singular
        p.setStyle(OptionStyle.PERPETUAL);
        p.setPayoff(OptionPayoff.CALL);
        PerpetualPricing pr = new PerpetualPricing();
        double v = pr.computePrice(p);
        // With the dividend yield at zero this pricing also returns NaN, and its results must
        // match the NaN pattern that the explicit scheme shows for a perpetual option.
        assertTrue(Double.isNaN(v));
        assertNaNButIV(pr, 0.2);
    }
}
