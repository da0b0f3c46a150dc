/*
 * Checks how PricingResult names results and moves between them: differentiateBy and integrateBy
 * step between named Greeks, and combinations without a name fall back to a formula string.
 * toFormulaString renders the symbolic form, and derivesWithRespect reports the variables a result
 * is differentiated by.
 */
package com.fenvetro.options.pricing;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import junit.framework.TestCase;

import static com.fenvetro.options.pricing.PricingVariable.STRIKE;
import static com.fenvetro.options.pricing.PricingVariable.UNDERLYING;
import static com.fenvetro.options.pricing.PricingVariable.VOLATILITY;

@SuppressWarnings("ConstantConditions")
public class PricingResultTest extends TestCase {
    public void testStringsAndDerivatives() {
        assertEquals("price", PricingResult.PRICE.toString());
        assertEquals("delta", PricingResult.PRICE.differentiateBy(UNDERLYING).toString());
        assertEquals("gamma", PricingResult.DELTA.differentiateBy(UNDERLYING).toString());
        assertEquals("speed", PricingResult.GAMMA.differentiateBy(UNDERLYING).toString());
        // No named result exists for the fourth underlying derivative, so toString falls back to
        // the formula form.
        assertEquals("D^4V/DS^4", PricingResult.SPEED.differentiateBy(UNDERLYING).toString());
        assertEquals("vanna", PricingResult.VEGA.differentiateBy(UNDERLYING).toString());
        assertEquals("vega", PricingResult.VANNA.integrateBy(UNDERLYING).toString());
        // Vanna is reached from both delta and vega, so integrating away either variable returns
        // the other Greek.
        assertEquals("delta", PricingResult.VANNA.integrateBy(VOLATILITY).toString());
        assertEquals("kDelta", PricingResult.PRICE.differentiateBy(STRIKE).toString());
        assertEquals("D^2V/DSDK", PricingResult.DELTA.differentiateBy(STRIKE).toString());
        // Differentiating by strike and then by underlying, then integrating strike back out,
        // leaves only the underlying derivative, so the order of variables doesn't matter.
        assertEquals("delta", PricingResult.PRICE.differentiateBy(STRIKE).differentiateBy(UNDERLYING)
            .integrateBy(STRIKE).toString());
    }

    public void testToDerivativeString() {
        assertEquals("V", PricingResult.PRICE.toFormulaString(false));
        assertEquals("DV/DS", PricingResult.DELTA.toFormulaString(false));
        assertEquals("D^2V/DS^2", PricingResult.GAMMA.toFormulaString(false));
        assertEquals("DV/Dt", PricingResult.THETA.toFormulaString(false));
        assertEquals("DV/Dsigma", PricingResult.VEGA.toFormulaString(false));
        assertEquals("DV/Dr", PricingResult.RHO.toFormulaString(false));
        assertEquals("DV/Dq", PricingResult.PHI.toFormulaString(false));
    }

    public void testDerivativeSet() {
        assertEquals(of(UNDERLYING), PricingResult.DELTA.derivesWithRespect());
        assertEquals(of(UNDERLYING), PricingResult.GAMMA.derivesWithRespect());
        assertEquals(of(UNDERLYING), PricingResult.SPEED.derivesWithRespect());
        assertEquals(of(VOLATILITY), PricingResult.VEGA.derivesWithRespect());
        // Compared as HashSets, so the order in which the variables are listed is irrelevant.
        assertEquals(of(VOLATILITY, UNDERLYING), PricingResult.VANNA.derivesWithRespect());
    }

    private static Set<PricingVariable> of(PricingVariable... vars) {
        return new HashSet<>(Arrays.asList(vars));
    }
}
