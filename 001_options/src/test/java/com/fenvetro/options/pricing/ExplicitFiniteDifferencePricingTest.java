/*
 * Checks the explicit finite-difference pricer for European vanilla options against fixed
 * reference values for price, Greeks and implied volatility. Each test fills a VanillaParams, runs
 * computePrice or computeImpliedVolatility on an ExplicitFiniteDifferencePricing, then reads each
 * result by its PricingResult key through pr.get. One pricer is reused within a test: params are
 * changed, for example the payoff is switched from CALL to PUT, and the option is priced again
 * before the next checks. The private helpers compare each value with MathUtil.relativelyEquals
 * and fail with a message naming the key, the computed value and the expected value.
 */
package com.fenvetro.options.pricing;

import com.fenvetro.options.util.MathUtil;

import java.util.Locale;

import junit.framework.TestCase;

import static com.fenvetro.options.pricing.PricingResult.*;

/**
 * Test {@link ExplicitFiniteDifferencePricing}.
 */
public class ExplicitFiniteDifferencePricingTest extends TestCase {
    /**
     * Default tolerance passed by the three-argument helper; the implied-volatility test tightens
     * it to EPS / 10 = 1e-4.
     */
    private static final double EPS = 1e-3;

    /**
     * The reference 10.450583572186 is the Black-Scholes price of an at-the-money call with
     * S=K=100, t=1, sigma=0.2, r=0.05, q=0. Each tenfold increase in nSteps comes with a tighter
     * tolerance (7e-5, then 2e-5, then 4e-6), so the test asserts that the grid result converges
     * toward it.
     */
    public void testPrecisionZeroYield() {
        VanillaParams p = new VanillaParams();
        p.setUnderlying(100);
        p.setStrike(100);
        p.setExpiration(1);
        p.setVolatility(0.2);
        p.setInterestRate(0.05);
        p.setDividendYield(0);
        p.setStyle(OptionStyle.EUROPEAN);
        p.setPayoff(OptionPayoff.CALL);

        ExplicitFiniteDifferencePricing pr = new ExplicitFiniteDifferencePricing();

        // nSteps is changed on the same pricer, so computePrice must be called again after each
        // setNSteps for the check to see the new grid.
        pr.setNSteps(1000000);
        pr.computePrice(p);
        assertApproxEquals(10.450583572186, pr, PRICE, 7e-5);

        pr.setNSteps(10000000);
        pr.computePrice(p);
        assertApproxEquals(10.450583572186, pr, PRICE, 2e-5);
        
        pr.setNSteps(100000000);
        pr.computePrice(p);
        assertApproxEquals(10.450583572186, pr, PRICE, 4e-6);
    }

    /**
     * An out-of-the-money call (K=110 above S=100) with a dividend yield q above the rate r,
     * priced with the default step count, then repeated as a put.
     */
    public void testNonZeroYield() {
        VanillaParams p = new VanillaParams();
        p.setUnderlying(100);
        p.setStrike(110);
        p.setExpiration(0.5);
        p.setVolatility(0.2);
        p.setInterestRate(0.01);
        p.setDividendYield(0.03);
        p.setStyle(OptionStyle.EUROPEAN);
        p.setPayoff(OptionPayoff.CALL);

        ExplicitFiniteDifferencePricing pr = new ExplicitFiniteDifferencePricing();

        pr.computePrice(p);
        // The string lists model, S, sigma, r, q, dividend schedule, style, t, K and payoff, then
        // the pricer's nSteps after the bar; 100000 appears although setNSteps was never called.
        assertEquals("EFD{LOG_NORMAL,S=100.0,sigma=0.2,r=0.01,q=0.03,NONE,EUROPEAN,t=0.5,K=110.0,CALL|nSteps=100000}", pr.toString());
        assertApproxEquals(1.941212268582, pr, PRICE);
        assertApproxEquals(0.246448627815, pr, DELTA);
        assertApproxEquals(0.022143794586, pr, GAMMA);
        assertApproxEquals(-3.916449539040, pr, THETA);
        assertApproxEquals(22.143794586780, pr, VEGA);
        assertApproxEquals(11.351825256450, pr, RHO);
        assertApproxEquals(-12.322431390750, pr, PHI);
        assertApproxEquals(0.000833826575, pr, SPEED);

        // These higher-order volatility sensitivities are checked only to within 1e-2; the
        // remaining keys use EPS.
        assertApproxEquals(1.276702467676, pr, VANNA, 1e-2);
        assertApproxEquals(60.841370875410, pr, VOMMA, 1e-2);
        assertApproxEquals(-756.5272351741, pr, ULTIMA, 1e-2);
        assertApproxEquals(-0.049877602058, pr, ZOMMA);

        assertApproxEquals(-8.152020239828, pr, DVANNA_DVOL, 1e-2);
        assertApproxEquals(-0.203659445527, pr, CHARM);
        assertApproxEquals(-31.537225880640, pr, VETA);
        assertApproxEquals(0.012750363292, pr, COLOR);

        assertApproxEquals(-0.206396822844, pr, STRIKE_DELTA);
        assertApproxEquals(0.018300656683, pr, RND);

        // Call and put share gamma, vega, speed and the volatility Greeks, because call minus put
        // equals S*exp(-q*t) - K*exp(-r*t), which does not depend on sigma and is linear in S.
        // Delta differs by exp(-0.015) = 0.985111939603: 0.246448627815 - (-0.738663311788).
        // Strike delta differs by exp(-0.005) = 0.995012479193.
        p.setPayoff(OptionPayoff.PUT);
        pr.computePrice(p);
        assertEquals("EFD{LOG_NORMAL,S=100.0,sigma=0.2,r=0.01,q=0.03,NONE,EUROPEAN,t=0.5,K=110.0,PUT|nSteps=100000}", pr.toString());
        assertApproxEquals(12.881391019470, pr, PRICE);
        assertApproxEquals(-0.738663311788, pr, DELTA);
        assertApproxEquals(0.022143794586, pr, GAMMA);
        assertApproxEquals(-5.777271630738, pr, THETA);
        assertApproxEquals(22.143794586780, pr, VEGA);
        assertApproxEquals(-43.373861099130, pr, RHO);
        assertApproxEquals(36.933165589400, pr, PHI);
        assertApproxEquals(0.000833826576, pr, SPEED);

        assertApproxEquals(1.276702467676, pr, VANNA, 1e-2);
        assertApproxEquals(60.841370875410, pr, VOMMA, 1e-2);
        assertApproxEquals(-756.5272351741, pr, ULTIMA, 1e-2);
        assertApproxEquals(-0.0498776020590, pr, ZOMMA);

        assertApproxEquals(-8.152020239828, pr, DVANNA_DVOL, 1e-2);
        assertApproxEquals(-0.233212803715, pr, CHARM);
        assertApproxEquals(-31.537225880640, pr, VETA);
        assertApproxEquals(0.012750363293, pr, COLOR);

        assertApproxEquals(0.788615656348, pr, STRIKE_DELTA);
        assertApproxEquals(0.018300656683, pr, RND);
    }

    /**
     * With zero volatility the forward is 100*exp((0.01-0.03)*0.5) = 99.005, below K=110. The call
     * therefore expires worthless, and every result for it is expected to be zero.
     */
    public void testSigma0() {
        VanillaParams p = new VanillaParams();
        p.setUnderlying(100); //S
        p.setStrike(110); //K
        p.setExpiration(0.5); //t
        p.setInterestRate(0.01); //r
        p.setDividendYield(0.03); //q
        p.setVolatility(0.);
        p.setStyle(OptionStyle.EUROPEAN);
        p.setPayoff(OptionPayoff.CALL);

        ExplicitFiniteDifferencePricing pr = new ExplicitFiniteDifferencePricing();

        pr.computePrice(p);
        assertEquals("EFD{LOG_NORMAL,S=100.0,sigma=0.0,r=0.01,q=0.03,NONE,EUROPEAN,t=0.5,K=110.0,CALL|nSteps=100000}", pr.toString());
        assertApproxEquals(0., pr, PRICE);
        assertApproxEquals(0., pr, DELTA);
        assertApproxEquals(0., pr, GAMMA);
        assertApproxEquals(0., pr, THETA);
        assertApproxEquals(0., pr, VEGA);
        assertApproxEquals(0., pr, RHO);
        assertApproxEquals(0., pr, PHI);
        assertApproxEquals(0., pr, SPEED);

        assertApproxEquals(0., pr, VANNA);
        assertApproxEquals(0., pr, VOMMA);
        assertApproxEquals(0., pr, ULTIMA);
        assertApproxEquals(0., pr, ZOMMA);

        assertApproxEquals(0., pr, DVANNA_DVOL);
        assertApproxEquals(0., pr, CHARM);
        assertApproxEquals(0., pr, VETA);
        assertApproxEquals(0., pr, COLOR);
        // TOTTO is also checked in this test and the negative-strike test, expected to be zero in
        // both.
        assertApproxEquals(0., pr, TOTTO);

        assertApproxEquals(0., pr, STRIKE_DELTA);
        assertApproxEquals(0., pr, RND);

        // The zero-volatility put is its discounted intrinsic value: 110*exp(-0.005) -
        // 100*exp(-0.015) = 109.4514 - 98.5112 = 10.9402. Its delta is -exp(-0.015) and its strike
        // delta is exp(-0.005).
        p.setPayoff(OptionPayoff.PUT);
        pr.computePrice(p);
        assertEquals("EFD{LOG_NORMAL,S=100.0,sigma=0.0,r=0.01,q=0.03,NONE,EUROPEAN,t=0.5,K=110.0,PUT|nSteps=100000}", pr.toString());
        assertApproxEquals(10.940178750880, pr, PRICE);
        assertApproxEquals(-0.985111939603, pr, DELTA);
        assertApproxEquals(0., pr, GAMMA);
        assertApproxEquals(-1.860822091697, pr, THETA);
        assertApproxEquals(0., pr, VEGA);
        assertApproxEquals(-54.725686355590, pr, RHO);
        assertApproxEquals(49.255596980150, pr, PHI);
        assertApproxEquals(0., pr, SPEED);

        assertApproxEquals(0, pr, VANNA);
        assertApproxEquals(0, pr, VOMMA);
        assertApproxEquals(0, pr, ULTIMA);
        assertApproxEquals(0, pr, ZOMMA);

        assertApproxEquals(0, pr, DVANNA_DVOL);
        assertApproxEquals(-0.029553358188, pr, CHARM);
        assertApproxEquals(0, pr, VETA);
        assertApproxEquals(0, pr, COLOR);
        assertApproxEquals(0, pr, TOTTO);

        assertApproxEquals(0.995012479193, pr, STRIKE_DELTA);
        assertApproxEquals(0., pr, RND);
    }

    /**
     * A negative strike puts the call in the money at every possible spot. Its price is
     * S*exp(-q*t) - K*exp(-r*t) = 98.5112 + 9.9501 = 108.4613, and its gamma, vega and all
     * volatility sensitivities are zero.
     */
    public void testNegativeStrike() {
        VanillaParams p = new VanillaParams();
        p.setUnderlying(100);
        p.setStrike(-10);
        p.setExpiration(0.5);
        p.setVolatility(0.2);
        p.setInterestRate(0.01);
        p.setDividendYield(0.03);
        p.setStyle(OptionStyle.EUROPEAN);
        p.setPayoff(OptionPayoff.CALL);

        ExplicitFiniteDifferencePricing pr = new ExplicitFiniteDifferencePricing();

        pr.computePrice(p);
        assertEquals("EFD{LOG_NORMAL,S=100.0,sigma=0.2,r=0.01,q=0.03,NONE,EUROPEAN,t=0.5,K=-10.0,CALL|nSteps=100000}", pr.toString());
        assertApproxEquals(108.4613187522, pr, PRICE);
        assertApproxEquals(0.985111939603, pr, DELTA);
        assertApproxEquals(0., pr, GAMMA);
        assertApproxEquals(3.054837066728, pr, THETA);
        assertApproxEquals(0., pr, VEGA);
        assertApproxEquals(-4.975062395963, pr, RHO);
        assertApproxEquals(-49.25559698015, pr, PHI);
        assertApproxEquals(0., pr, SPEED);

        assertApproxEquals(0., pr, VANNA);
        assertApproxEquals(0., pr, VOMMA);
        assertApproxEquals(0., pr, ULTIMA);
        assertApproxEquals(0., pr, ZOMMA);

        assertApproxEquals(0., pr, DVANNA_DVOL);
        assertApproxEquals(0.029553358188, pr, CHARM);
        assertApproxEquals(0., pr, VETA);
        assertApproxEquals(0., pr, COLOR);
        assertApproxEquals(0., pr, TOTTO);

        // DTHETA_DT is checked only in this test.
        assertApproxEquals(0.089655087043, pr, DTHETA_DT);
        assertApproxEquals(-0.995012479193, pr, STRIKE_DELTA);
        assertApproxEquals(0., pr, RND);

        // Under a negative strike the put can never pay off, so every result, including DTHETA_DT,
        // is expected to be zero.
        p.setPayoff(OptionPayoff.PUT);
        pr.computePrice(p);
        assertEquals("EFD{LOG_NORMAL,S=100.0,sigma=0.2,r=0.01,q=0.03,NONE,EUROPEAN,t=0.5,K=-10.0,PUT|nSteps=100000}", pr.toString());
        assertApproxEquals(0., pr, PRICE);
        assertApproxEquals(0., pr, DELTA);
        assertApproxEquals(0., pr, GAMMA);
        assertApproxEquals(0., pr, THETA);
        assertApproxEquals(0., pr, VEGA);
        assertApproxEquals(0., pr, RHO);
        assertApproxEquals(0., pr, PHI);
        assertApproxEquals(0.0, pr, SPEED);

        assertApproxEquals(0.0, pr, VANNA);
        assertApproxEquals(0.0, pr, VOMMA);
        assertApproxEquals(0.0, pr, ULTIMA);
        assertApproxEquals(0.0, pr, ZOMMA);

        assertApproxEquals(0.0, pr, DVANNA_DVOL);
        assertApproxEquals(0., pr, CHARM);
        assertApproxEquals(0., pr, VETA);
        assertApproxEquals(0., pr, COLOR);
        assertApproxEquals(0., pr, TOTTO);

        assertApproxEquals(0., pr, DTHETA_DT);
        assertApproxEquals(0., pr, STRIKE_DELTA);
        assertApproxEquals(0., pr, RND);
    }

    /**
     * No volatility is set. The target price is the sigma=0.2 reference from
     * testPrecisionZeroYield, so the solver must recover 0.2 to within 1e-4.
     */
    public void testImpliedVolatility() {
        VanillaParams p = new VanillaParams();
        p.setUnderlying(100);
        p.setStrike(100);
        p.setExpiration(1.0);
        p.setInterestRate(0.05);
        p.setDividendYield(0.0);
        p.setStyle(OptionStyle.EUROPEAN);
        p.setPayoff(OptionPayoff.CALL);
        // setPrice supplies the market price that computeImpliedVolatility inverts, in place of a
        // volatility input.
        p.setPrice(10.450583572186);

        ExplicitFiniteDifferencePricing pr = new ExplicitFiniteDifferencePricing();
        pr.computeImpliedVolatility(p);
        assertApproxEquals(0.2, pr, IMPLIED_VOLATILITY, EPS / 10);
    }

    /**
     * Prices calls on a stock that pays a single cash dividend before expiry. The dividend is set
     * through a DividendParams object rather than through the continuous yield, which stays zero.
     */
    public void testDiscreteDividends() {
        VanillaParams p = new VanillaParams();
        p.setUnderlying(100);
        p.setStrike(100);
        p.setExpiration(1.0);
        p.setInterestRate(0.05);
        p.setDividendYield(0.0);
        p.setVolatility(0.2);
        p.setStyle(OptionStyle.EUROPEAN);
        p.setPayoff(OptionPayoff.CALL);
        // The same dividends object is mutated for the second case below and handed to
        // setDividends again. Any state it carries is therefore shared by both pricings.
        DividendParams dividends = new VanillaDividendParams(DividendSchedule.SINGLE);
        dividends.setFirstPaymentTime(0.5);
        dividends.setDividendAmount(20);
        p.setDividends(dividends);

        ExplicitFiniteDifferencePricing pr = new ExplicitFiniteDifferencePricing();
        pr.computePrice(p);
        assertApproxEquals(2.59095003962, pr, PRICE);

        p.setUnderlying(90);
        p.setStrike(100);
        p.setExpiration(2.0);
        p.setInterestRate(0.10);
        p.setDividendYield(0);
        p.setVolatility(0.3);
        p.setStyle(OptionStyle.EUROPEAN);
        p.setPayoff(OptionPayoff.CALL);
        // A dividend of 20 paid at t=1.9 falls just before the 2.0 expiry, on an out-of-the-money
        // call with S=90 and K=100.
        dividends.setFirstPaymentTime(1.9);
        dividends.setDividendAmount(20);
        p.setDividends(dividends);
        pr.computePrice(p);
        assertApproxEquals(11.8463481531, pr, PRICE);
    }

    /**
     * Applies the default tolerance EPS.
     */
    private void assertApproxEquals(double expected, Pricing pr, PricingResult v) {
        assertApproxEquals(expected, pr, v, EPS);
    }

    /**
     * Reads the result stored under key v from the last compute call and compares it with the
     * expected value within eps. The message is formatted with Locale.US so the decimal separator
     * is always a dot, with twelve decimals to show small differences.
     */
    private void assertApproxEquals(double expected, Pricing pr, PricingResult v, double eps) {
        double value = pr.get(v);
        if (!MathUtil.relativelyEquals(value, expected, eps))
            fail(String.format(Locale.US, "%s = %.12f != %.12f", v, value, expected));
    }
}
