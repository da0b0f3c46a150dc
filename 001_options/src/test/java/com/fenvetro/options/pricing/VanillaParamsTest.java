/*
 * Checks that VanillaParams setters, typed getters, generic get/set by PricingVariable and the
 * setParams copy all agree, and that each change shows up in toString. The expected strings also
 * fix field order and two values never set here, LOG_NORMAL and NONE. Switching the drift spec
 * replaces q= with b= in the output.
 */
package com.fenvetro.options.pricing;

import junit.framework.TestCase;

public class VanillaParamsTest extends TestCase {

    public void testToString() {
        VanillaParams p = new VanillaParams();

        p.setUnderlying(100);
        p.setStrike(110);
        p.setExpiration(0.5);
        p.setVolatility(0.1);
        p.setInterestRate(0.01);
        p.setDividendYield(0.03);
        p.setStyle(OptionStyle.AMERICAN);
        p.setPayoff(OptionPayoff.CALL);

        // Field order in the string is process, S, sigma, r, q, NONE, style, t, K, payoff.
        assertEquals("VanillaParams{LOG_NORMAL,S=100.0,sigma=0.1,r=0.01,q=0.03,NONE,AMERICAN,t=0.5,K=110.0,CALL}",
            p.toString());

        // These comparisons have no tolerance, so each value must come back exactly as it was set.
        assertEquals(100.0, p.getUnderlying());
        assertEquals(110.0, p.getStrike());
        assertEquals(0.5, p.getExpiration());
        assertEquals(0.1, p.getVolatility());
        assertEquals(0.01, p.getInterestRate());
        assertEquals(0.03, p.getDividendYield());
        assertEquals(OptionStyle.AMERICAN, p.getStyle());
        assertEquals(OptionPayoff.CALL, p.getPayoff());

        // The generic accessor must read the same fields as the typed getters.
        assertEquals(100.0, p.get(PricingVariable.UNDERLYING));
        assertEquals(110.0, p.get(PricingVariable.STRIKE));
        assertEquals(0.5, p.get(PricingVariable.EXPIRATION));
        assertEquals(0.1, p.get(PricingVariable.VOLATILITY));
        assertEquals(0.01, p.get(PricingVariable.INTEREST_RATE));
        assertEquals(0.03, p.get(PricingVariable.DIVIDEND_YIELD));

        // Only p2 is checked afterwards; the test confirms that setParams carries over every field
        // but the payoff, which is then replaced.
        VanillaParams p2 = new VanillaParams();
        p2.setParams(p);
        p2.setPayoff(OptionPayoff.PUT);

        assertEquals("VanillaParams{LOG_NORMAL,S=100.0,sigma=0.1,r=0.01,q=0.03,NONE,AMERICAN,t=0.5,K=110.0,PUT}",
            p2.toString());

        // Each step changes one field, and the expected strings build on the previous step.
        p2.set(PricingVariable.UNDERLYING, 90);
        assertEquals("VanillaParams{LOG_NORMAL,S=90.0,sigma=0.1,r=0.01,q=0.03,NONE,AMERICAN,t=0.5,K=110.0,PUT}",
            p2.toString());
        p2.set(PricingVariable.STRIKE, 100);
        assertEquals("VanillaParams{LOG_NORMAL,S=90.0,sigma=0.1,r=0.01,q=0.03,NONE,AMERICAN,t=0.5,K=100.0,PUT}",
            p2.toString());
        p2.set(PricingVariable.EXPIRATION, 1);
        assertEquals("VanillaParams{LOG_NORMAL,S=90.0,sigma=0.1,r=0.01,q=0.03,NONE,AMERICAN,t=1.0,K=100.0,PUT}",
            p2.toString());
        p2.set(PricingVariable.VOLATILITY, 0.2);
        assertEquals("VanillaParams{LOG_NORMAL,S=90.0,sigma=0.2,r=0.01,q=0.03,NONE,AMERICAN,t=1.0,K=100.0,PUT}",
            p2.toString());
        p2.set(PricingVariable.INTEREST_RATE, 0.05);
        assertEquals("VanillaParams{LOG_NORMAL,S=90.0,sigma=0.2,r=0.05,q=0.03,NONE,AMERICAN,t=1.0,K=100.0,PUT}",
            p2.toString());
        p2.set(PricingVariable.DIVIDEND_YIELD, 0);
        assertEquals("VanillaParams{LOG_NORMAL,S=90.0,sigma=0.2,r=0.05,q=0.0,NONE,AMERICAN,t=1.0,K=100.0,PUT}",
            p2.toString());
        p2.setStyle(OptionStyle.EUROPEAN);
        assertEquals("VanillaParams{LOG_NORMAL,S=90.0,sigma=0.2,r=0.05,q=0.0,NONE,EUROPEAN,t=1.0,K=100.0,PUT}",
            p2.toString());
        // Under COST_OF_CARRY the q= entry becomes b=, showing 0.05, the same as r while q is 0.
        p2.setDriftSpec(ProcessDriftSpec.COST_OF_CARRY);
        assertEquals("VanillaParams{LOG_NORMAL,S=90.0,sigma=0.2,r=0.05,b=0.05,NONE,EUROPEAN,t=1.0,K=100.0,PUT}",
            p2.toString());
        // Setting b directly gives 0.01 while r stays 0.05.
        p2.setCostOfCarry(0.01);
        assertEquals("VanillaParams{LOG_NORMAL,S=90.0,sigma=0.2,r=0.05,b=0.01,NONE,EUROPEAN,t=1.0,K=100.0,PUT}",
            p2.toString());
    }
}
