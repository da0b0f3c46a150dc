package com.fenvetro.options.pricing;

import java.util.Locale;

/**
 * A unit made of a rational factor and powers of price ($), years (Y) and percent (%), with the
 * unit its values are displayed in. A day is 1/365 Y and a percent is 0.01; the factor is kept
 * as a fraction of whole numbers so that conversions such as 1 Y = 365 D are exact.
 */
final class CompoundUnit implements PricingUnit {
    private final double num;
    private final double den;
    private final int price;
    private final int time;
    private final int percent;
    /**
     * The display unit; null when this unit displays as itself.
     */
    private final PricingUnit display;

    private CompoundUnit(double num, double den, int price, int time, int percent, PricingUnit display) {
        double gcd = gcd(num, den);
        this.num = num / gcd;
        this.den = den / gcd;
        this.price = price;
        this.time = time;
        this.percent = percent;
        this.display = display;
    }

    static CompoundUnit base(double num, double den, int price, int time, int percent) {
        return new CompoundUnit(num, den, price, time, percent, null);
    }

    private static double gcd(double a, double b) {
        return b == 0 ? a : gcd(b, a % b);
    }

    private static CompoundUnit valueOf(PricingUnit unit) {
        return unit instanceof PricingUnitEnum ? ((PricingUnitEnum) unit).value : (CompoundUnit) unit;
    }

    private CompoundUnit times(CompoundUnit u, int sign) {
        return sign > 0 ?
            base(num * u.num, den * u.den, price + u.price, time + u.time, percent + u.percent) :
            base(num * u.den, den * u.num, price - u.price, time - u.time, percent - u.percent);
    }

    private boolean sameValue(CompoundUnit u) {
        return num == u.num && den == u.den && price == u.price && time == u.time && percent == u.percent;
    }

    /**
     * a * b^sign, with the display unit combined from the display units of both, and a named unit
     * returned where one matches.
     */
    static PricingUnit combine(PricingUnit a, PricingUnit b, int sign) {
        CompoundUnit va = valueOf(a);
        CompoundUnit vb = valueOf(b);
        if (va == null || vb == null)
            return PricingUnitEnum.UNDEFINED;
        CompoundUnit value = va.times(vb, sign);
        CompoundUnit display = valueOf(a.displayUnit()).times(valueOf(b.displayUnit()), sign);
        PricingUnit named = named(value, display);
        if (named != null)
            return named;
        if (value.sameValue(display))
            return value;
        PricingUnit namedDisplay = named(display, display);
        return new CompoundUnit(value.num, value.den, value.price, value.time, value.percent,
            namedDisplay != null ? namedDisplay : display);
    }

    private static PricingUnit named(CompoundUnit value, CompoundUnit display) {
        for (PricingUnitEnum unit : PricingUnitEnum.values())
            if (unit.value != null && unit.value.sameValue(value) && valueOf(unit.displayUnit()).sameValue(display))
                return unit;
        return null;
    }

    /**
     * The factor to base units as a fraction {numerator, denominator}, with a percent as 1/100.
     */
    private double[] scale() {
        double p = Math.pow(100, Math.abs(percent));
        return percent > 0 ? new double[] {num, den * p} : new double[] {num * p, den};
    }

    static double convert(PricingUnit from, double value, PricingUnit to) {
        CompoundUnit a = valueOf(from);
        CompoundUnit b = valueOf(to);
        if (a == null || b == null)
            return value;
        if (a.price != b.price || a.time != b.time)
            throw new IllegalArgumentException("Cannot convert " + from + " to " + to);
        double[] sa = a.scale();
        double[] sb = b.scale();
        return value * (sa[0] * sb[1]) / (sa[1] * sb[0]);
    }

    @Override
    public PricingUnit multiplyBy(PricingUnit unit) {
        return combine(this, unit, 1);
    }

    @Override
    public PricingUnit divideBy(PricingUnit unit) {
        return combine(this, unit, -1);
    }

    @Override
    public PricingUnit displayUnit() {
        return display == null ? this : display;
    }

    @Override
    public double convert(double value, PricingUnit to) {
        return convert(this, value, to);
    }

    @Override
    public double convertToDisplayUnit(double value) {
        return convert(value, displayUnit());
    }

    @Override
    public double convertFromDisplayUnit(double value) {
        return displayUnit().convert(value, this);
    }

    @Override
    public double convertToBaseUnit(double value) {
        double[] s = scale();
        return value * s[0] / s[1];
    }

    @Override
    public double convertFromBaseUnit(double value) {
        double[] s = scale();
        return value * s[1] / s[0];
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundUnit && sameValue((CompoundUnit) o) &&
            valueOf(displayUnit()).sameValue(valueOf(((CompoundUnit) o).displayUnit()));
    }

    @Override
    public int hashCode() {
        return Double.hashCode(num / den) * 31 + price * 9 + time * 3 + percent;
    }

    /**
     * For example "$*Y/%", "365/Y" or "Y^2": the factor and the positive powers over the factor's
     * denominator and the negative powers, "1" when nothing is left above the line.
     */
    @Override
    public String toString() {
        StringBuilder top = new StringBuilder();
        StringBuilder bottom = new StringBuilder();
        if (num != 1)
            append(top, String.format(Locale.US, "%.0f", num), 1);
        if (den != 1)
            append(bottom, String.format(Locale.US, "%.0f", den), 1);
        String[] symbols = {"$", "Y", "%"};
        int[] powers = {price, time, percent};
        for (int i = 0; i < symbols.length; i++)
            append(powers[i] > 0 ? top : bottom, symbols[i], Math.abs(powers[i]));
        String s = top.length() == 0 ? "1" : top.toString();
        return bottom.length() == 0 ? s : s + "/" + bottom;
    }

    private static void append(StringBuilder sb, String symbol, int power) {
        if (power == 0)
            return;
        if (sb.length() > 0)
            sb.append('*');
        sb.append(symbol);
        if (power > 1)
            sb.append('^').append(power);
    }
}
