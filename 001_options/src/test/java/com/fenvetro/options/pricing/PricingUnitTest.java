/*
 * Tests PricingUnit rendering, unit arithmetic and conversions between units, and the base and
 * display forms. It also tests that VanillaParams reads and writes values in a chosen unit, and
 * that BlackScholesPricing produces a known price and Greeks in both base and display units. Base
 * units here are years for time and plain fractions for rates, with display units such as days and
 * percent per year.
 */
package com.fenvetro.options.pricing;

import junit.framework.TestCase;

import static com.fenvetro.options.pricing.OptionPayoff.CALL;
import static com.fenvetro.options.pricing.OptionStyle.EUROPEAN;
import static com.fenvetro.options.pricing.PricingResult.CARRY_RHO;
import static com.fenvetro.options.pricing.PricingResult.DELTA;
import static com.fenvetro.options.pricing.PricingResult.GAMMA;
import static com.fenvetro.options.pricing.PricingResult.IMPLIED_VOLATILITY;
import static com.fenvetro.options.pricing.PricingResult.PHI;
import static com.fenvetro.options.pricing.PricingResult.RHO;
import static com.fenvetro.options.pricing.PricingResult.SPEED;
import static com.fenvetro.options.pricing.PricingResult.THETA;
import static com.fenvetro.options.pricing.PricingResult.TIME_VALUE;
import static com.fenvetro.options.pricing.PricingResult.ULTIMA;
import static com.fenvetro.options.pricing.PricingResult.VANNA;
import static com.fenvetro.options.pricing.PricingResult.VEGA;
import static com.fenvetro.options.pricing.PricingResult.VETA;
import static com.fenvetro.options.pricing.PricingResult.VOMMA;
import static com.fenvetro.options.pricing.PricingUnit.DAY;
import static com.fenvetro.options.pricing.PricingUnit.MONTH;
import static com.fenvetro.options.pricing.PricingUnit.PERCENT_PER_YEAR;
import static com.fenvetro.options.pricing.PricingUnit.PER_YEAR;
import static com.fenvetro.options.pricing.PricingUnit.YEAR;
import static com.fenvetro.options.pricing.PricingVariable.DIVIDEND_YIELD;
import static com.fenvetro.options.pricing.PricingVariable.EXPIRATION;
import static com.fenvetro.options.pricing.PricingVariable.INTEREST_RATE;
import static com.fenvetro.options.pricing.PricingVariable.STRIKE;
import static com.fenvetro.options.pricing.PricingVariable.UNDERLYING;
import static com.fenvetro.options.pricing.PricingVariable.VOLATILITY;

@SuppressWarnings("ConstantConditions")
public class PricingUnitTest extends TestCase {

    /**
     * Absolute tolerance used by assertApprox.
     */
    private static final double EPS = 1e-8;

    public void testUnitStrings() {
        assertEquals("#", PricingUnit.UNDEFINED.toString());
        assertEquals("$", PricingUnit.PRICE.toString());
        assertEquals("1", PricingUnit.UNIT.toString());
        assertEquals("%", PricingUnit.PERCENT.toString());
        assertEquals("%/Y", PricingUnit.PERCENT_PER_YEAR.toString());
        assertEquals("1", PricingUnit.PRICE.divideBy(PricingUnit.PRICE).toString());
        assertEquals("%/Y", PricingUnit.PERCENT.divideBy(PricingUnit.YEAR).toString());
        // Per-day rendered in the per-year base, which carries a factor of 365.
        assertEquals("365/Y", PricingUnit.UNIT.divideBy(PricingUnit.DAY).toString());
        assertEquals("$/Y", PricingResult.THETA.unit().toString());
        assertEquals("$/D", PricingResult.THETA.unit().displayUnit().toString());

        PricingUnit year2 = PricingUnit.YEAR.multiplyBy(YEAR);
        assertEquals("Y^2", year2.toString());
        // The identity check shows that dividing Y^2 by Y yields the same YEAR constant rather
        // than an equal copy.
        assertTrue(YEAR == year2.divideBy(YEAR));

        PricingUnit priceYearPerPercent = PricingUnit.PRICE.divideBy(PERCENT_PER_YEAR);
        assertEquals("$*Y/%", priceYearPerPercent.toString());
        // A compound unit divided by itself reduces to the dimensionless "1".
        assertEquals("1", priceYearPerPercent.divideBy(priceYearPerPercent).toString());
    }

    public void testConvert2() {
        // convert(value, target): 1 year is 365 days, 1 per year is 100 %/Y, and 25 basis points
        // per year is 0.0025 per year.
        assertEquals(365.0, PricingUnit.YEAR.convert(1.0, DAY));
        assertEquals(100.0, PricingUnit.PER_YEAR.convert(1.0, PERCENT_PER_YEAR));
        assertEquals(0.0025, PricingUnit.BASIS_POINT_PER_YEAR.convert(25.0, PER_YEAR));
    }

    public void testDisplayUnits() {
        assertEquals(DAY, PricingUnit.YEAR.displayUnit());
        assertEquals(PERCENT_PER_YEAR, PricingUnit.PER_YEAR.displayUnit());
    }

    public void testConvertToFromBase() {
        // A basis point is 0.0001 in base units, and one base year is 52 weeks.
        assertEquals(0.0001, PricingUnit.BASIS_POINT.convertToBaseUnit(1.0));
        assertEquals(52.0, PricingUnit.WEEK.convertFromBaseUnit(1.0));
    }

    public void testConvertToFromDisplay() {
        // 1 bp/Y shown in %/Y is 0.01. A year shown as 365 display days converts back to 1.0.
        assertEquals(0.01, PricingUnit.BASIS_POINT_PER_YEAR.convertToDisplayUnit(1.0));
        assertEquals(1.0, PricingUnit.YEAR.convertFromDisplayUnit(365.0));
    }

    public void testDisplayUnitsConversion() {
        VanillaParams p = new VanillaParams();
        p.setExpiration(1.0);
        assertEquals(1.0, p.get(EXPIRATION));
        assertEquals(12.0, p.get(EXPIRATION, MONTH));
        assertEquals(365.0, p.get(EXPIRATION, EXPIRATION.unit().displayUnit()));
        // 10 %/Y is stored as the fraction 0.1.
        p.set(VOLATILITY, 10.0, PERCENT_PER_YEAR);
        assertEquals(0.1, p.getVolatility());
        assertEquals(10.0, p.get(VOLATILITY, VOLATILITY.unit().displayUnit()));
    }

    public void testPricingResult() {
        VanillaParams p = new VanillaParams();
        p.set(UNDERLYING, 100.0);
        p.set(STRIKE, 110.0);
        p.set(EXPIRATION, 6.0, MONTH);
        p.set(VOLATILITY, 20.0, PERCENT_PER_YEAR);
        p.set(INTEREST_RATE, 1.0, PERCENT_PER_YEAR);
        p.set(DIVIDEND_YIELD, 3.0, PERCENT_PER_YEAR);
        p.setStyle(EUROPEAN);
        p.setPayoff(CALL);

        BlackScholesPricing pr = new BlackScholesPricing();
        pr.computePrice(p);

        // Expected European call values for S = 100, K = 110, 6 months, 20% volatility, 1% rate
        // and 3% yield. Display theta is -3.91645 / 365 = -0.01073 and display vega is 22.1438 /
        // 100. Delta and gamma are unchanged.
        assertApprox(1.941212268582, pr.getPrice());
        assertApprox(0.246448627815, pr.get(DELTA)); // delta
        assertApprox(0.022143794586, pr.get(GAMMA)); // gamma
        assertApprox(-3.91644953904, pr.get(THETA)); // theta
        assertApprox(22.14379458678, pr.get(VEGA)); // vega
        assertApprox(0.246448627815, pr.getInDisplayUnit(DELTA)); // delta
        assertApprox(0.022143794586, pr.getInDisplayUnit(GAMMA)); // gamma
        assertApprox(-0.01072999873, pr.getInDisplayUnit(THETA)); // theta
        assertApprox(0.221437945867, pr.getInDisplayUnit(VEGA)); // vega
    }

    public void testResultDisplayUnits() {
        // Each case passes the base value that equals 1 display unit. The factors multiply: vomma
        // 10_000 = 100^2, ultima 1_000_000 = 100^3, and veta 36500 = 365 × 100.
        assertApprox(1.0, PricingResult.PRICE.unit().convertToDisplayUnit(1.0));
        assertApprox(1.0, TIME_VALUE.unit().convertToDisplayUnit(1.0));
        assertApprox(10.0, IMPLIED_VOLATILITY.unit().convertToDisplayUnit(0.1));

        assertApprox(1.0, DELTA.unit().convertToDisplayUnit(1.0));
        assertApprox(1.0, GAMMA.unit().convertToDisplayUnit(1.0));
        assertApprox(1.0, SPEED.unit().convertToDisplayUnit(1.0));
        assertApprox(1.0, THETA.unit().convertToDisplayUnit(365.0));
        assertApprox(1.0, VEGA.unit().convertToDisplayUnit(100.0));
        assertApprox(1.0, RHO.unit().convertToDisplayUnit(100.0));
        assertApprox(1.0, PHI.unit().convertToDisplayUnit(100.0));
        assertApprox(1.0, CARRY_RHO.unit().convertToDisplayUnit(100.0));
        assertApprox(1.0, VANNA.unit().convertToDisplayUnit(100.0));
        assertApprox(1.0, VOMMA.unit().convertToDisplayUnit(10_000.0));
        assertApprox(1.0, ULTIMA.unit().convertToDisplayUnit(1_000_000.0));
        assertApprox(1.0, VETA.unit().convertToDisplayUnit(36500));
    }

    /**
     * The bit-equality check lets identical NaN or infinite values pass, since their difference
     * would be NaN or NaN and fail the tolerance test.
     */
    private void assertApprox(double a, double b) {
        if (Double.doubleToLongBits(a) == Double.doubleToLongBits(b))
            return;
        if (Math.abs(a - b) <= EPS)
            return;
        fail(a + " != " + b);
    }
}
