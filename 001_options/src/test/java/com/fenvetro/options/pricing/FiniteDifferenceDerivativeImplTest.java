/*
 * Checks that the finite-difference derivative machinery reproduces the known derivatives of three
 * closed-form test functions of the six pricing inputs. Each test prices one fixed point, S=100,
 * K=90, t=0.5, s=0.2, r=0.03, q=0.01. It checks the results on the pricing itself with
 * central-scheme tolerances, then on a FiniteDifferenceDerivativePricing wrapper switched to the
 * forward scheme with looser tolerances. assertApproxEquals reads one result and compares it with
 * an expected value, using a tolerance chosen by derivative order.
 */
package com.fenvetro.options.pricing;

import com.fenvetro.options.util.FiniteDifference;

import junit.framework.TestCase;

public class FiniteDifferenceDerivativeImplTest extends TestCase {

    // tolerances for the central finite-difference scheme
    private static final double[] CENTRAL_EPS = {8e-9, 2e-7, 3e-4};
    // tolerances for the forward finite-difference scheme
    private static final double[] FORWARD_EPS = {2e-7, 1e-5, 6e-4};

    public void testLinearFunction() {
        VanillaParams p = new VanillaParams();
        p.setUnderlying(100);
        p.setStrike(90);
        p.setExpiration(0.5);
        p.setVolatility(0.2);
        p.setInterestRate(0.03);
        p.setDividendYield(0.01);

        LinearPricing pricing = new LinearPricing();
        pricing.computePrice(p);
        assertEquals("LinearPricing{LOG_NORMAL,S=100.0,sigma=0.2,r=0.03,q=0.01,NONE,EUROPEAN,t=0.5,K=90.0,NONE}", pricing.toString());

        verifyLinear(pricing, CENTRAL_EPS); // use default central scheme
        verifyLinear(updateScheme(pricing, FiniteDifference.Scheme.FORWARD), FORWARD_EPS);
        verifyLinear(updateScheme(pricing, FiniteDifference.Scheme.FORWARD), FORWARD_EPS);
    }

    /**
     * Builds a new wrapper around the given pricing and replaces every variable's config with one
     * of the given scheme, keeping its points, scale and step, so only the scheme differs from the
     * defaults.
     */
    private FiniteDifferenceDerivativePricing updateScheme(Pricing pricing, FiniteDifference.Scheme scheme) {
        FiniteDifferenceDerivativePricing fd = new FiniteDifferenceDerivativePricing(pricing);
        for (PricingVariable var : PricingVariable.values()) {
            FiniteDifferenceConfig def = fd.getFiniteDifferenceConfig(var);
            fd.setFiniteDifferenceConfig(var, new FiniteDifferenceConfig(scheme,
                def.nPoints(), def.minScale(), def.stepSize()));
        }
        return fd;
    }

    /**
     * At the test point the product is 100*90*0.5*0.2*0.03*0.01 = 0.27, and each first derivative
     * divides it by one input, for example delta 0.27/100 = 0.0027. Results in t come out with the
     * opposite sign: p_t = 0.27/0.5 = 0.54 is checked as THETA = -0.54.
     */
    private void verifyLinear(Pricing pricing, double[] eps) {
        // p = S*K*t*s*r*q
        assertApproxEquals(0.27, pricing, PricingResult.PRICE, eps);
        // p_S = K*t*s*r*q
        assertApproxEquals(0.0027, pricing, PricingResult.DELTA, eps);
        // p_SS = 0
        assertApproxEquals(0.0, pricing, PricingResult.GAMMA, eps);
        // p_t = S*K*s*r*q
        assertApproxEquals(-0.54, pricing, PricingResult.THETA, eps);
        // p_s = S*K*t*r*q
        assertApproxEquals(1.35, pricing, PricingResult.VEGA, eps);
        // p_r = S*K*t*s*q
        assertApproxEquals(9.0, pricing, PricingResult.RHO, eps);
        // p_q = S*K*t*s*r
        assertApproxEquals(27, pricing, PricingResult.PHI, eps);
        // p_SSS = 0
        assertApproxEquals(0.0, pricing, PricingResult.SPEED, eps);
        // p_Ss = K*t*r*q
        assertApproxEquals(0.0135, pricing, PricingResult.VANNA, eps);
        // p_ss = 0
        assertApproxEquals(0.0, pricing, PricingResult.VOMMA, eps);
        // p_sss = 0
        assertApproxEquals(0.0, pricing, PricingResult.ULTIMA, eps);
        // p_SSs = 0
        assertApproxEquals(0.0, pricing, PricingResult.ZOMMA, eps);
        // p_St = K*s*r*q
        assertApproxEquals(-0.0054, pricing, PricingResult.CHARM, eps);
        // p_st = S*K*r*q
        assertApproxEquals(-2.7, pricing, PricingResult.VETA, eps);
        // p_SSt = 0
        assertApproxEquals(0.0, pricing, PricingResult.COLOR, eps);
        // p_tss = 0
        assertApproxEquals(0.0, pricing, PricingResult.TOTTO, eps);
    }

    public void testSquareFunction() {
        VanillaParams p = new VanillaParams();
        p.setUnderlying(100);
        p.setStrike(90);
        p.setExpiration(0.5);
        p.setVolatility(0.2);
        p.setInterestRate(0.03);
        p.setDividendYield(0.01);

        SquarePricing pricing = new SquarePricing();
        pricing.computePrice(p);

        verifySquare(pricing, CENTRAL_EPS); // use default central scheme
        verifySquare(updateScheme(pricing, FiniteDifference.Scheme.FORWARD), FORWARD_EPS);
        verifySquare(updateScheme(pricing, FiniteDifference.Scheme.FORWARD), FORWARD_EPS);
    }

    /**
     * With x = 0.27 the price is x^2 = 0.0729 and delta is 2*x*x/S = 0.001458; vomma is 2*(x/s)^2
     * = 2*1.35^2 = 3.645, and p_tss = 4*(x/s)^2/t = 14.58, which is checked negated.
     */
    private void verifySquare(Pricing pricing, double[] eps) {
        // p = (S*K*t*s*r*q)^2
        assertApproxEquals(0.0729, pricing, PricingResult.PRICE, eps);
        // p_S = 2*K*t*s*r*q * (S*K*t*s*r*q)
        assertApproxEquals(0.001458, pricing, PricingResult.DELTA, eps);
        // p_SS = 2 * (K*t*s*r*q)^2
        assertApproxEquals(0.00001458, pricing, PricingResult.GAMMA, eps);
        // p_t = 2*S*K*s*r*q * (S*K*t*s*r*q)
        assertApproxEquals(-0.2916, pricing, PricingResult.THETA, eps);
        // p_s = 2*S*K*t*r*q * (S*K*t*s*r*q)
        assertApproxEquals(0.729, pricing, PricingResult.VEGA, eps);
        // p_r = 2*S*K*t*s*q * (S*K*t*s*r*q)
        assertApproxEquals(4.86, pricing, PricingResult.RHO, eps);
        // p_q = 2*S*K*t*s*r * (S*K*t*s*r*q)
        assertApproxEquals(14.58, pricing, PricingResult.PHI, eps);
        // p_SSS = 0
        assertApproxEquals(0.0, pricing, PricingResult.SPEED, eps);
        // p_Ss = 2*K*t*r*q * (S*K*t*s*r*q) + 2 * (K*t*s*r*q) * (S*K*t*r*q)
        assertApproxEquals(0.01458, pricing, PricingResult.VANNA, eps);
        // p_ss = 2 * (S*K*t*r*q)^2
        assertApproxEquals(3.645, pricing, PricingResult.VOMMA, eps);
        // p_sss = 0
        assertApproxEquals(0.0, pricing, PricingResult.ULTIMA, eps);
        // p_SSs = 4 * (K*t*s*r*q) * (K*t*r*q)
        assertApproxEquals(0.0001458, pricing, PricingResult.ZOMMA, eps);
        // p_St = 2*K*s*r*q * (S*K*t*s*r*q) + 2*K*t*s*r*q * (S*K*s*r*q)
        assertApproxEquals(-0.005832, pricing, PricingResult.CHARM, eps);
        // p_st = 2*S*K*r*q * (S*K*t*s*r*q) + 2 * (S*K*t*r*q) * (S*K*s*r*q)
        assertApproxEquals(-2.916, pricing, PricingResult.VETA, eps);
        // p_SSt = 4 * (K*t*s*r*q) * (K*s*r*q)
        assertApproxEquals(-0.00005832, pricing, PricingResult.COLOR, eps);
        // -p_tss = -4 * (S*K*r*q)^2 * t (results in t take the opposite sign)
        assertApproxEquals(-14.58, pricing, PricingResult.TOTTO, eps);
    }

    public void testExpFunction() {
        VanillaParams p = new VanillaParams();
        p.setUnderlying(100);
        p.setStrike(90);
        p.setExpiration(0.5);
        p.setVolatility(0.2);
        p.setInterestRate(0.03);
        p.setDividendYield(0.01);

        ExpPricing pricing = new ExpPricing();
        pricing.computePrice(p);

        verifyExp(pricing, CENTRAL_EPS); // use default central scheme
        verifyExp(updateScheme(pricing, FiniteDifference.Scheme.FORWARD), FORWARD_EPS);
        verifyExp(updateScheme(pricing, FiniteDifference.Scheme.FORWARD), FORWARD_EPS);
    }

    /**
     * The exponent at the test point is 100+90-0.5+0.2+0.03+0.01 = 189.74, so the price is e^0 = 1
     * and every derivative is +1 or -1; the -1 cases all involve t and turn back into 1 under the
     * opposite sign used for t.
     */
    private void verifyExp(Pricing pricing, double[] eps) {
        // p = e^(S+K-t+s+r+q-k)
        assertApproxEquals(1, pricing, PricingResult.PRICE, eps);
        // p_S = p
        assertApproxEquals(1, pricing, PricingResult.DELTA, eps);
        // p_SS = p
        assertApproxEquals(1, pricing, PricingResult.GAMMA, eps);
        // p_t = -p
        assertApproxEquals(1, pricing, PricingResult.THETA, eps);
        // p_s = p
        assertApproxEquals(1, pricing, PricingResult.VEGA, eps);
        // p_r = p
        assertApproxEquals(1, pricing, PricingResult.RHO, eps);
        // p_q = p
        assertApproxEquals(1, pricing, PricingResult.PHI, eps);
        // p_SSS = p
        assertApproxEquals(1, pricing, PricingResult.SPEED, eps);
        // p_Ss = p
        assertApproxEquals(1, pricing, PricingResult.VANNA, eps);
        // p_ss = p
        assertApproxEquals(1, pricing, PricingResult.VOMMA, eps);
        // p_sss = p
        assertApproxEquals(1, pricing, PricingResult.ULTIMA, eps);
        // p_SSs = p
        assertApproxEquals(1, pricing, PricingResult.ZOMMA, eps);
        // p_St = -p
        assertApproxEquals(1, pricing, PricingResult.CHARM, eps);
        // p_st = -p
        assertApproxEquals(1, pricing, PricingResult.VETA, eps);
        // p_SSt = -p
        assertApproxEquals(1, pricing, PricingResult.COLOR, eps);
        // p_tss = -p
        assertApproxEquals(1, pricing, PricingResult.TOTTO, eps);
    }

    /**
     * Orders 0 and 1 use eps[0], order 2 uses eps[1] and order 3 uses eps[2]; a higher order would
     * index past the three entries.
     */
    private void assertApproxEquals(double expected, Pricing pricing, PricingResult v, double[] eps) {
        double value = pricing.get(v);
        double error = Math.abs(value - expected);
        double e = eps[Math.max(v.totalDerivativeOrder() - 1, 0)]; // 1st derivative uses 0-scheme
        // The bound is absolute when |expected| is at most 1 and relative above that: PHI = 27
        // under the central tolerance 8e-9 allows an error of up to 2.16e-7.
        if (error > e * Math.max(Math.abs(expected), 1.0))
            fail(v.toFormulaString(false) + " = " + value + " != " + expected + ", error=" + error);
    }

    // ========== Helper local pricings ==========

    private static class LinearPricing extends Pricing {

        /**
         * The class has no fields, so a new instance computes the same function as this one.
         */
        @Override
        protected LinearPricing cloneDerivativeNode() {
            return new LinearPricing();
        }

        // p = S*K*t*s*r*q
        protected double computePriceImpl(PricingParams params) {
            // The product of all six inputs, so each first derivative is the product of the other
            // five and every second derivative in a single variable is zero.
            return params.getUnderlying() * params.getStrike() * params.getExpiration() *
                    params.getVolatility() * params.getInterestRate() * params.getDividendYield();
        }
    }

    private static class SquarePricing extends Pricing {

        @Override
        protected SquarePricing cloneDerivativeNode() {
            return new SquarePricing();
        }

        // p = (S*K*t*s*r*q)^2
        protected double computePriceImpl(PricingParams params) {
            // Squaring makes second derivatives in a single variable nonzero, for example gamma =
            // 2*(K*t*s*r*q)^2, while third derivatives in a single variable stay zero.
            double x = params.getUnderlying() * params.getStrike() * params.getExpiration() *
                    params.getVolatility() * params.getInterestRate() * params.getDividendYield();
            return x * x;
        }
    }

    private static class ExpPricing extends Pricing {

        @Override
        protected ExpPricing cloneDerivativeNode() {
            return new ExpPricing();
        }

        protected double computePriceImpl(PricingParams params) {
            // t enters with a minus sign, so every derivative in t carries a factor of -1.
            double x = params.getUnderlying() + params.getStrike() -
                    params.getExpiration() + params.getVolatility() +
                    params.getInterestRate() + params.getDividendYield();
            // Subtracting 189.74, the sum at the test point, moves the exponent to 0, so the price
            // and all derivatives have magnitude 1 there and the tolerance check is absolute and
            // relative at once.
            return Math.exp(x - 189.74);
        }
    }

}
