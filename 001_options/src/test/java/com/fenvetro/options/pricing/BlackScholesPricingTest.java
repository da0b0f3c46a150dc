/*
 * Checks BlackScholesPricing against fixed reference numbers. Each test fills a VanillaParams
 * through typed setters or the generic set(PricingVariable, value), runs computePrice or
 * computeImpliedVolatility, and reads outputs back with get(PricingResult). A single pricing
 * object is reused across payoffs, so each new computePrice call must replace the earlier results.
 * testTrackModCount shows that any setter call on the params after pricing makes get fail until
 * the price is computed again. Greeks are held to a tight relative tolerance, implied volatilities
 * and round-trip prices to a looser one, and target prices that no volatility can reach must give
 * NaN.
 */
package com.fenvetro.options.pricing;

import com.fenvetro.options.util.MathUtil;

import java.util.Locale;

import org.junit.Assert;
import org.junit.Test;

public class BlackScholesPricingTest {
    /**
     * Tolerance for values read from a pricing result through get, passed to
     * MathUtil.relativelyEquals by the three-argument helper.
     */
    private final static double EPS = 1e-8;
    /**
     * Looser tolerance for implied volatilities and repriced values, used by the two-argument
     * helper.
     */
    private final static double IMP_VOL_EPS = 1e-5;

    /**
     * At-the-money one-year call with no dividend yield; 10.450583572186 is the reference price
     * for S=K=100, sigma 0.2, r 0.05.
     */
    @Test
    public void testZeroYield() {
        VanillaParams p = new VanillaParams();
        p.setUnderlying(100);
        p.setStrike(100);
        p.setExpiration(1);
        p.setVolatility(0.2);
        p.setInterestRate(0.05);
        p.setDividendYield(0);
        p.setStyle(OptionStyle.EUROPEAN);
        p.setPayoff(OptionPayoff.CALL);
        BlackScholesPricing pr = new BlackScholesPricing();
        pr.computePrice(p);
        assertApproxEquals(10.450583572186, pr, PricingResult.PRICE);
    }

    @Test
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
        BlackScholesPricing pr = new BlackScholesPricing();
        pr.computePrice(p);

        // toString lists the model and every input in a fixed order, so changing its format or
        // order breaks this and the later string checks.
        Assert.assertEquals("BS{LOG_NORMAL,S=100.0,sigma=0.2,r=0.01,q=0.03,NONE,EUROPEAN,t=0.5,K=110.0,CALL}", pr.toString());

        assertApproxEquals(1.941212268582, pr, PricingResult.PRICE);
        assertApproxEquals(0.246448627815, pr, PricingResult.DELTA);
        assertApproxEquals(0.022143794586, pr, PricingResult.GAMMA);
        assertApproxEquals(-3.91644953904, pr, PricingResult.THETA);
        assertApproxEquals(-0.01074125663, pr, PricingResult.ONE_DAY_THETA);
        assertApproxEquals(22.14379458678, pr, PricingResult.VEGA);
        assertApproxEquals(11.35182525645, pr, PricingResult.RHO);
        assertApproxEquals(-12.32243139075, pr, PricingResult.PHI);
        assertApproxEquals(0.000833826575, pr, PricingResult.SPEED);
        assertApproxEquals(1.276702467676, pr, PricingResult.VANNA);
        assertApproxEquals(60.84137087541, pr, PricingResult.VOMMA);
        assertApproxEquals(-756.5272351741, pr, PricingResult.ULTIMA);
        assertApproxEquals(-0.049877602058, pr, PricingResult.ZOMMA);
        assertApproxEquals(-8.152020239828, pr, PricingResult.DVANNA_DVOL);
        assertApproxEquals(-0.203659445527, pr, PricingResult.CHARM);
        assertApproxEquals(-31.53722588064, pr, PricingResult.VETA);
        assertApproxEquals(0.012750363292, pr, PricingResult.COLOR);
        assertApproxEquals(13.92707851309, pr, PricingResult.TOTTO);
        assertApproxEquals(-0.206396822844, pr, PricingResult.STRIKE_DELTA);
        assertApproxEquals(0.018300656683, pr, PricingResult.RND);

        // Only the payoff changes before repricing the same object. Gamma, vega, vanna, vomma,
        // ultima, veta and the other payoff-independent values must repeat the call numbers, while
        // price, delta, theta, rho, phi, charm and strike delta change.
        p.setPayoff(OptionPayoff.PUT);
        pr.computePrice(p);

        Assert.assertEquals("BS{LOG_NORMAL,S=100.0,sigma=0.2,r=0.01,q=0.03,NONE,EUROPEAN,t=0.5,K=110.0,PUT}", pr.toString());

        assertApproxEquals(12.88139101947, pr, PricingResult.PRICE);
        // Call and put deltas differ by e^(-q*t): 0.246448627815 - (-0.738663311788) =
        // 0.985111939603 = e^(-0.03*0.5), as put-call parity requires.
        assertApproxEquals(-0.738663311788, pr, PricingResult.DELTA);
        assertApproxEquals(0.022143794586, pr, PricingResult.GAMMA);
        assertApproxEquals(-5.777271630738, pr, PricingResult.THETA);
        assertApproxEquals(-0.015839691024, pr, PricingResult.ONE_DAY_THETA);
        assertApproxEquals(22.14379458678, pr, PricingResult.VEGA);
        assertApproxEquals(-43.37386109913, pr, PricingResult.RHO);
        assertApproxEquals(36.9331655894, pr, PricingResult.PHI);
        assertApproxEquals(0.000833826576, pr, PricingResult.SPEED);
        assertApproxEquals(1.276702467676, pr, PricingResult.VANNA);
        assertApproxEquals(60.84137087541, pr, PricingResult.VOMMA);
        assertApproxEquals(-756.5272351741, pr, PricingResult.ULTIMA);
        assertApproxEquals(-0.049877602059, pr, PricingResult.ZOMMA);
        assertApproxEquals(-8.152020239828, pr, PricingResult.DVANNA_DVOL);
        assertApproxEquals(-0.233212803715, pr, PricingResult.CHARM);
        assertApproxEquals(-31.53722588064, pr, PricingResult.VETA);
        assertApproxEquals(0.012750363293, pr, PricingResult.COLOR);
        assertApproxEquals(13.92707851309, pr, PricingResult.TOTTO);
        // Strike deltas also keep parity: -0.206396822844 - 0.788615656348 = -0.995012479192,
        // which is -e^(-0.01*0.5).
        assertApproxEquals(0.788615656348, pr, PricingResult.STRIKE_DELTA);
        assertApproxEquals(0.018300656683, pr, PricingResult.RND);
        // For this European put the boundary results are expected to be NaN rather than zero.
        Assert.assertTrue(Double.isNaN(pr.get(PricingResult.UP_BOUNDARY)));
        Assert.assertTrue(Double.isNaN(pr.get(PricingResult.DN_BOUNDARY)));
    }

    /**
     * With zero volatility the forward 100*e^((0.01-0.03)*0.5) ≈ 99.005 stays below the strike
     * 110, so the call and all its greeks must come out exactly zero.
     */
    @Test
    public void testSigma0() {
        VanillaParams p = new VanillaParams();
        p.setUnderlying(100);
        p.setStrike(110);
        p.setExpiration(0.5);
        p.setInterestRate(0.01);
        p.setDividendYield(0.03);
        p.setVolatility(0);

        p.setStyle(OptionStyle.EUROPEAN);
        p.setPayoff(OptionPayoff.CALL);

        BlackScholesPricing pr = new BlackScholesPricing();
        pr.computePrice(p);

        Assert.assertEquals("BS{LOG_NORMAL,S=100.0,sigma=0.0,r=0.01,q=0.03,NONE,EUROPEAN,t=0.5,K=110.0,CALL}", pr.toString());

        assertApproxEquals(0.0, pr, PricingResult.PRICE);
        assertApproxEquals(0.0, pr, PricingResult.DELTA);
        assertApproxEquals(0.0, pr, PricingResult.GAMMA);
        assertApproxEquals(0.0, pr, PricingResult.THETA);
        assertApproxEquals(0.0, pr, PricingResult.VEGA);
        assertApproxEquals(0.0, pr, PricingResult.RHO);
        assertApproxEquals(0.0, pr, PricingResult.PHI);
        assertApproxEquals(0.0, pr, PricingResult.SPEED);
        assertApproxEquals(0.0, pr, PricingResult.VANNA);
        assertApproxEquals(0.0, pr, PricingResult.VOMMA);
        assertApproxEquals(0.0, pr, PricingResult.ULTIMA);
        assertApproxEquals(0.0, pr, PricingResult.ZOMMA);
        assertApproxEquals(0.0, pr, PricingResult.DVANNA_DVOL);
        assertApproxEquals(0.0, pr, PricingResult.CHARM);
        assertApproxEquals(0.0, pr, PricingResult.VETA);
        assertApproxEquals(0.0, pr, PricingResult.COLOR);
        assertApproxEquals(0.0, pr, PricingResult.TOTTO);
        assertApproxEquals(0.0, pr, PricingResult.STRIKE_DELTA);
        assertApproxEquals(0.0, pr, PricingResult.RND);

        p.setPayoff(OptionPayoff.PUT);
        pr.computePrice(p);

        Assert.assertEquals("BS{LOG_NORMAL,S=100.0,sigma=0.0,r=0.01,q=0.03,NONE,EUROPEAN,t=0.5,K=110.0,PUT}", pr.toString());
        // The put is worth its discounted intrinsic value: 110*e^(-0.005) - 100*e^(-0.015) =
        // 109.45137 - 98.51119 = 10.94018. Delta is -e^(-0.015), strike delta is e^(-0.005), and
        // every volatility or second-order greek stays zero.
        assertApproxEquals(10.94017875088, pr, PricingResult.PRICE);
        assertApproxEquals(-0.985111939603, pr, PricingResult.DELTA);
        assertApproxEquals(0.0, pr, PricingResult.GAMMA);
        assertApproxEquals(-1.860822091697, pr, PricingResult.THETA);
        assertApproxEquals(0.0, pr, PricingResult.VEGA);
        assertApproxEquals(-54.72568635559, pr, PricingResult.RHO);
        assertApproxEquals(49.25559698015, pr, PricingResult.PHI);
        assertApproxEquals(0.0, pr, PricingResult.SPEED);
        assertApproxEquals(0.0, pr, PricingResult.VANNA);
        assertApproxEquals(0.0, pr, PricingResult.VOMMA);
        assertApproxEquals(0.0, pr, PricingResult.ULTIMA);
        assertApproxEquals(0.0, pr, PricingResult.ZOMMA);
        assertApproxEquals(0.0, pr, PricingResult.DVANNA_DVOL);
        assertApproxEquals(-0.029553358188, pr, PricingResult.CHARM);
        assertApproxEquals(0.0, pr, PricingResult.VETA);
        assertApproxEquals(0.0, pr, PricingResult.COLOR);
        assertApproxEquals(0.0, pr, PricingResult.TOTTO);
        assertApproxEquals(0.995012479193, pr, PricingResult.STRIKE_DELTA);
        assertApproxEquals(0.0, pr, PricingResult.RND);
    }

    /**
     * A negative strike lies below any positive underlying, so the call is always exercised and
     * prices like a forward: 100*e^(-0.015) + 10*e^(-0.005) = 98.51119 + 9.95012 = 108.46132, with
     * zero gamma and vega.
     */
    @Test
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
        BlackScholesPricing pr = new BlackScholesPricing();
        pr.computePrice(p);

        Assert.assertEquals("BS{LOG_NORMAL,S=100.0,sigma=0.2,r=0.01,q=0.03,NONE,EUROPEAN,t=0.5,K=-10.0,CALL}", pr.toString());

        assertApproxEquals(108.4613187522, pr, PricingResult.PRICE);
        assertApproxEquals(0.985111939603, pr, PricingResult.DELTA);
        assertApproxEquals(0.0, pr, PricingResult.GAMMA);
        assertApproxEquals(3.054837066728, pr, PricingResult.THETA);
        assertApproxEquals(0.0, pr, PricingResult.VEGA);
        // Forward-like sensitivities: rho = K*t*e^(-r*t) = -10*0.5*0.99501 = -4.97506, and phi =
        // -S*t*e^(-q*t) = -49.2556.
        assertApproxEquals(-4.975062395963, pr, PricingResult.RHO);
        assertApproxEquals(-49.25559698015, pr, PricingResult.PHI);
        assertApproxEquals(0.0, pr, PricingResult.SPEED);
        assertApproxEquals(0.0, pr, PricingResult.VANNA);
        assertApproxEquals(0.0, pr, PricingResult.VOMMA);
        assertApproxEquals(0.0, pr, PricingResult.ULTIMA);
        assertApproxEquals(0.0, pr, PricingResult.ZOMMA);
        assertApproxEquals(0.0, pr, PricingResult.DVANNA_DVOL);
        assertApproxEquals(0.029553358188, pr, PricingResult.CHARM);
        assertApproxEquals(0.0, pr, PricingResult.VETA);
        assertApproxEquals(0.0, pr, PricingResult.COLOR);
        assertApproxEquals(0.0, pr, PricingResult.TOTTO);
        assertApproxEquals(0.089655087043, pr, PricingResult.DTHETA_DT);
        assertApproxEquals(-0.995012479193, pr, PricingResult.STRIKE_DELTA);
        assertApproxEquals(0.0, pr, PricingResult.RND);

        // A put with a negative strike can never pay off, so every output, DTHETA_DT included,
        // must be zero.
        p.setPayoff(OptionPayoff.PUT);
        pr.computePrice(p);

        Assert.assertEquals("BS{LOG_NORMAL,S=100.0,sigma=0.2,r=0.01,q=0.03,NONE,EUROPEAN,t=0.5,K=-10.0,PUT}", pr.toString());
        assertApproxEquals(0.0, pr, PricingResult.PRICE);
        assertApproxEquals(0.0, pr, PricingResult.DELTA);
        assertApproxEquals(0.0, pr, PricingResult.GAMMA);
        assertApproxEquals(0.0, pr, PricingResult.THETA);
        assertApproxEquals(0.0, pr, PricingResult.VEGA);
        assertApproxEquals(0.0, pr, PricingResult.RHO);
        assertApproxEquals(0.0, pr, PricingResult.PHI);
        assertApproxEquals(0.0, pr, PricingResult.SPEED);
        assertApproxEquals(0.0, pr, PricingResult.VANNA);
        assertApproxEquals(0.0, pr, PricingResult.VOMMA);
        assertApproxEquals(0.0, pr, PricingResult.ULTIMA);
        assertApproxEquals(0.0, pr, PricingResult.ZOMMA);
        assertApproxEquals(0.0, pr, PricingResult.DVANNA_DVOL);
        assertApproxEquals(0.0, pr, PricingResult.CHARM);
        assertApproxEquals(0.0, pr, PricingResult.VETA);
        assertApproxEquals(0.0, pr, PricingResult.COLOR);
        assertApproxEquals(0.0, pr, PricingResult.TOTTO);
        assertApproxEquals(0.0, pr, PricingResult.DTHETA_DT);
        assertApproxEquals(0.0, pr, PricingResult.STRIKE_DELTA);
        assertApproxEquals(0.0, pr, PricingResult.RND);
    }

    /**
     * Reads one result and checks it against the expected value with MathUtil.relativelyEquals and
     * EPS. On failure the message names the result and prints both values to 12 decimals;
     * Locale.US keeps the decimal point the same under any default locale.
     */
    private void assertApproxEquals(double expected, Pricing pr, PricingResult v) {
        double value = pr.get(v);
        if (!MathUtil.relativelyEquals(value, expected, EPS)) {
            Assert.fail(String.format(Locale.US, "%s = %.12f != %.12f", v, value, expected));
        }
    }

    /**
     * Overload for plain doubles such as implied volatilities or the price returned by
     * computePrice, checked with IMP_VOL_EPS; the argument count picks it over the instance
     * helper.
     */
    private static void assertApproxEquals(double expected, double result) {
        if (!MathUtil.relativelyEquals(result, expected, IMP_VOL_EPS))
            Assert.fail(String.format(Locale.US, "%.12f != %.12f", result, expected));
    }

    /**
     * After computePrice, every setter call must leave get failing with AssertionError until
     * computePrice runs again. This holds even when the new value equals the current one, as with
     * underlying 100 and expiration 0.5. Each step reprices before the next setter, so each check
     * sees only one setter's effect.
     */
    @Test
    public void testTrackModCount() {
        VanillaParams p = new VanillaParams();
        p.setUnderlying(100);
        p.setStrike(110);
        p.setExpiration(0.5);
        p.setVolatility(0.2);
        p.setInterestRate(0.01);
        p.setDividendYield(0.03);
        p.setStyle(OptionStyle.EUROPEAN);
        p.setPayoff(OptionPayoff.CALL);
        BlackScholesPricing pr = new BlackScholesPricing();
        pr.computePrice(p);

        p.setUnderlying(100);
        checkAssertionFailure(pr);
        pr.computePrice(p);

        p.setStrike(100);
        checkAssertionFailure(pr);
        pr.computePrice(p);

        p.setExpiration(0.5);
        checkAssertionFailure(pr);
        pr.computePrice(p);

        p.setVolatility(0.2);
        checkAssertionFailure(pr);
        pr.computePrice(p);

        p.setInterestRate(0.01);
        checkAssertionFailure(pr);
        pr.computePrice(p);

        p.setDividendYield(0.03);
        checkAssertionFailure(pr);
        pr.computePrice(p);

        p.setStyle(OptionStyle.EUROPEAN);
        checkAssertionFailure(pr);
        pr.computePrice(p);

        p.setPayoff(OptionPayoff.CALL);
        checkAssertionFailure(pr);
    }

    /**
     * Passes only when get throws AssertionError; any other exception propagates and errors the
     * test.
     */
    private void checkAssertionFailure(BlackScholesPricing bs) {
        try {
            bs.get(PricingResult.DELTA);
        } catch (AssertionError e) {
            /*OK*/
            return;
        }
        // Outside the try, or the catch would take this failure for the expected error.
        Assert.fail("No exception!");
    }

    /**
     * With zero rates a call can never be worth more than the underlying 100, so no volatility
     * yields the target 101, and NaN is expected.
     */
    @Test
    public void test17_1() {
        PricingParams pricingParams = new VanillaParams();
        pricingParams.set(PricingVariable.UNDERLYING, 100.0);
        pricingParams.set(PricingVariable.INTEREST_RATE, 0.0);
        pricingParams.set(PricingVariable.DIVIDEND_YIELD, 0.0);
        pricingParams.set(PricingVariable.EXPIRATION, 0.1);
        pricingParams.set(PricingVariable.STRIKE, 99.0);
        pricingParams.setPayoff(OptionPayoff.CALL);
        pricingParams.setPrice(101);
        Assert.assertTrue(Double.isNaN(new BlackScholesPricing().computeImpliedVolatility(pricingParams)));
    }

    /**
     * The target 0.1 lies below the intrinsic value 100 - 99 = 1, which no volatility reaches, so
     * NaN is expected.
     */
    @Test
    public void test17_2() {
        PricingParams pricingParams = new VanillaParams();
        pricingParams.set(PricingVariable.UNDERLYING, 100.0);
        pricingParams.set(PricingVariable.INTEREST_RATE, 0.0);
        pricingParams.set(PricingVariable.DIVIDEND_YIELD, 0.0);
        pricingParams.set(PricingVariable.EXPIRATION, 0.1);
        pricingParams.set(PricingVariable.STRIKE, 99.0);
        pricingParams.setPayoff(OptionPayoff.CALL);
        pricingParams.setPrice(0.1);
        Assert.assertTrue(Double.isNaN(new BlackScholesPricing().computeImpliedVolatility(pricingParams)));
    }

    /**
     * Out-of-the-money put with a strike about two thirds of spot. Each step solves for
     * volatility, stores it, reprices, and checks that the target price comes back. The solved
     * volatility falls as the strike rises, from 0.35236 at 853.7 to 0.35152 at 855.
     */
    @Test
    public void test15() {
        PricingParams pricingParams = new VanillaParams();
        pricingParams.set(PricingVariable.UNDERLYING, 1279.32);
        pricingParams.set(PricingVariable.INTEREST_RATE, 0.00);
        pricingParams.set(PricingVariable.DIVIDEND_YIELD, 0.00);
        pricingParams.set(PricingVariable.EXPIRATION, 0.27368531202435314);
        pricingParams.set(PricingVariable.STRIKE, 853.7);
        pricingParams.setPayoff(OptionPayoff.PUT);
        double price = 0.9533283008101935;
        pricingParams.setPrice(price);

        BlackScholesPricing bs = new BlackScholesPricing();
        double vol = bs.computeImpliedVolatility(pricingParams);
        assertApproxEquals(0.3523583285285549, vol);

        // computePrice returns the price as a double, so the round trip uses the two-argument
        // helper and IMP_VOL_EPS.
        pricingParams.set(PricingVariable.VOLATILITY, vol);
        assertApproxEquals(price, bs.computePrice(pricingParams));

        pricingParams.set(PricingVariable.STRIKE, 853.8);
        price = 0.95384146300725;
        pricingParams.setPrice(price);
        vol = bs.computeImpliedVolatility(pricingParams);
        assertApproxEquals(0.3522937269702544, vol);

        pricingParams.set(PricingVariable.VOLATILITY, vol);
        assertApproxEquals(price, bs.computePrice(pricingParams));


        pricingParams.set(PricingVariable.STRIKE, 854.9);
        price = 0.9594862482638769;
        pricingParams.setPrice(price);
        vol = bs.computeImpliedVolatility(pricingParams);
        assertApproxEquals(0.35158197755318843, vol);

        pricingParams.set(PricingVariable.VOLATILITY, vol);
        assertApproxEquals(price, bs.computePrice(pricingParams));

        pricingParams.set(PricingVariable.STRIKE, 855);
        price = 0.959999410658934;
        pricingParams.setPrice(price);
        vol = bs.computeImpliedVolatility(pricingParams);
        assertApproxEquals(0.35151723594306195, vol);

        pricingParams.set(PricingVariable.VOLATILITY, vol);
        assertApproxEquals(price, bs.computePrice(pricingParams));
    }

    /**
     * Extreme inputs: spot 1.0128 against strike 8850 and a dividend yield near -41.9. Both the
     * call at 1233.5 and the put at about 4.3e-10 must solve back to volatility 0.01.
     */
    @Test
    public void test16() {
        PricingParams pricingParams = new VanillaParams();
        pricingParams.set(PricingVariable.UNDERLYING, 1.0128);
        pricingParams.set(PricingVariable.INTEREST_RATE, 0.23486429859286168);
        pricingParams.set(PricingVariable.DIVIDEND_YIELD, -41.94712713646511);
        pricingParams.set(PricingVariable.EXPIRATION, 0.21839545078640285);
        pricingParams.set(PricingVariable.STRIKE, 8850.0);
        pricingParams.setPayoff(OptionPayoff.CALL);
        pricingParams.setPrice(1233.5038167421867);

        BlackScholesPricing pricing = new BlackScholesPricing();
        assertApproxEquals(0.01,
                pricing.computeImpliedVolatility(pricingParams));

        // The same params and pricing object are reused; only the payoff and the target price
        // change.
        pricingParams.setPayoff(OptionPayoff.PUT);
        pricingParams.setPrice(4.296875000000278e-10);
        assertApproxEquals(0.01,
                pricing.computeImpliedVolatility(pricingParams));
    }

    /**
     * Zero strike with volatility 30: the put and both binaries show zero strike delta, and all
     * four payoffs give zero RND. The call strike delta is -e^(-0.01*1) = -0.990049833749.
     */
    @Test
    public void testDxOptions60() {
        VanillaParams params = new VanillaParams();

        params.set(PricingVariable.UNDERLYING, 13.0);
        params.set(PricingVariable.EXPIRATION, 1.0);
        params.set(PricingVariable.STRIKE, 0.0);
        params.set(PricingVariable.INTEREST_RATE, 0.01);
        params.set(PricingVariable.DIVIDEND_YIELD, 0.01);
        params.setVolatility(30.0);

        BlackScholesPricing pr = new BlackScholesPricing();

        params.setPayoff(OptionPayoff.PUT);
        pr.computePrice(params);
        assertApproxEquals(0.0, pr, PricingResult.STRIKE_DELTA);
        assertApproxEquals(0.0, pr, PricingResult.RND);

        params.setPayoff(OptionPayoff.CALL);
        pr.computePrice(params);
        assertApproxEquals(-0.990049833749, pr, PricingResult.STRIKE_DELTA);
        assertApproxEquals(0.0, pr, PricingResult.RND);

        params.setPayoff(OptionPayoff.BINARY_PUT);
        pr.computePrice(params);
        assertApproxEquals(0.0, pr, PricingResult.STRIKE_DELTA);
        assertApproxEquals(0.0, pr, PricingResult.RND);

        params.setPayoff(OptionPayoff.BINARY_CALL);
        pr.computePrice(params);
        assertApproxEquals(0.0, pr, PricingResult.STRIKE_DELTA);
        assertApproxEquals(0.0, pr, PricingResult.RND);
    }
}
