/*
 * Regression tests for the static pricing helpers. They cover vanilla European and American
 * options, straddles, strangles, risk reversals, vertical and calendar spreads, and single and
 * double barrier options with rebates. Each result is compared with a stored price to a relative
 * 1e-8.
 */
package com.fenvetro.options.util;

import com.fenvetro.options.pricing.BarrierType;
import com.fenvetro.options.pricing.OptionPayoff;

import java.util.Locale;

import junit.framework.TestCase;

import static com.fenvetro.options.util.MathUtil.relativelyEquals;
import static com.fenvetro.options.util.PricingAdapter.*;

public class PricingAdapterTest extends TestCase {

    /**
     * Relative tolerance, so the check scales with the size of the price.
     */
    private final static double EPS = 1e-8;

    public void testPriceVanillaEuropeanOption() {
        assertApproxEquals(1.941212268582, priceVanillaEuropeanOption(100, 0.2, 0.01, 0.03, 0.5, 110, OptionPayoff.CALL));
    }

    public void testPriceVanillaAmericanOption() {
        assertApproxEquals(2.344626397059, priceVanillaAmericanOption(80, 0.2, 0.08, 0.12,  3, 100, OptionPayoff.CALL));
    }

    public void testPriceStraddleEuropeanOption() {
        assertApproxEquals(14.8226032881, priceStraddleEuropeanOption(100, 0.2, 0.01, 0.03, 0.5, 110));
    }

    public void testPriceStrangleEuropeanOption() {
        assertApproxEquals(3.920276818947, priceStrangleEuropeanOption(100, 0.2, 0.01, 0.03, 0.5, 110, 90));
    }

    public void testPriceShortRiskReversalEuropeanOption() {
        assertApproxEquals(0.037852281781, priceShortRiskReversalEuropeanOption(100, 0.2, 0.01, 0.03, 0.5, 110, 90));
    }

    public void testPriceLongRiskReversalEuropeanOption() {
        // With identical inputs, the long risk reversal price is exactly the negative of the short
        // one.
        assertApproxEquals(-0.037852281781, priceLongRiskReversalEuropeanOption(100, 0.2, 0.01, 0.03, 0.5, 110, 90));
    }

    public void testPriceEuropeanOptionSpread() {
        assertApproxEquals(8.997923114746, priceEuropeanOptionSpread(100, 0.2, 0.01, 0.03, 0.5, 90, 110, OptionPayoff.CALL));
    }

    public void testPriceEuropeanOptionCalendarSpread() { // b(short-term)=b(long-term)
        assertApproxEquals(0.727996233202, priceEuropeanOptionCalendarSpread(100, 0.2, 0.01, 0.03, 0.7, 0.5, 110, OptionPayoff.CALL));
    }

    public void testPriceSingleBarrierOptionAmericanRebate() {
        // American-rebate pricing with the same inputs as the European-rebate case below. Its
        // stored value is higher (9.0246 against 8.9530).
        assertApproxEquals(9.024567694967, priceSingleBarrierOptionAmericanRebate(100, 0.25, 0.08, 0.04, 0.5, 90, OptionPayoff.CALL, 95, BarrierType.DOWN_OUT, 3));
    }

    public void testPriceSingleBarrierOptionEuropeanRebate() {
        assertApproxEquals(8.952985209397, priceSingleBarrierOptionEuropeanRebate(100, 0.25, 0.08, 0.04, 0.5, 90, OptionPayoff.CALL, 95, BarrierType.DOWN_OUT, 3));
    }

    public void testPriceDoubleBarrierOptionEuropeanRebate() {
        // Combines a down-and-out barrier at 84 with an up-and-in barrier at 104, using a negative
        // fourth argument and a zero rebate.
        assertApproxEquals(1.0248470622056434, priceDoubleBarrierOptionEuropeanRebate(90, 0.22, 0.0078, -0.004, 0.273972602739726, 100, OptionPayoff.CALL, 84, BarrierType.DOWN_OUT, 104, BarrierType.UP_IN, 0));
    }

    private void assertApproxEquals(double expected, double value) {
        if (!relativelyEquals(value, expected, EPS))
            fail(String.format(Locale.US, "%.12f != %.12f", value, expected));
    }
}
