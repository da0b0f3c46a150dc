/*
 * Each constant has a symbol, a CompoundUnit value and, for some, a separate display unit.
 * Multiplying and dividing go to CompoundUnit.combine with exponent +1 or -1, and conversions go
 * to CompoundUnit.convert. Display conversion is a plain convert to displayUnit() or back from it.
 */
package com.fenvetro.options.pricing;

/**
 * The named units. A compound unit that equals one of these, in value and display, is always
 * represented by that constant.
 */
public enum PricingUnitEnum implements PricingUnit {
    /**
     * With no value, the base-unit conversions return the number unchanged.
     */
    UNDEFINED("#", null),
    PRICE("$", CompoundUnit.base(1, 1, 1, 0, 0)),
    UNIT("1", CompoundUnit.base(1, 1, 0, 0, 0)),
    PERCENT("%", CompoundUnit.base(1, 1, 0, 0, 1)),
    BASIS_POINT("bp", CompoundUnit.base(1, 100, 0, 0, 1), PERCENT),
    DAY("D", CompoundUnit.base(1, 365, 0, 1, 0)),
    WEEK("W", CompoundUnit.base(1, 52, 0, 1, 0), DAY),
    MONTH("M", CompoundUnit.base(1, 12, 0, 1, 0), DAY),
    YEAR("Y", CompoundUnit.base(1, 1, 0, 1, 0), DAY),
    /**
     * Declared before PER_YEAR and BASIS_POINT_PER_YEAR because their constructor arguments name
     * it, and Java forbids using a constant in an initializer before it is declared. The same
     * holds for PERCENT and DAY.
     */
    PERCENT_PER_YEAR("%/Y", CompoundUnit.base(1, 1, 0, -1, 1)),
    PER_YEAR("1/Y", CompoundUnit.base(1, 1, 0, -1, 0), PERCENT_PER_YEAR),
    BASIS_POINT_PER_YEAR("bp/Y", CompoundUnit.base(1, 100, 0, -1, 1), PERCENT_PER_YEAR),
    /**
     * With no display unit, PRICE_PER_DAY is shown in itself.
     */
    PRICE_PER_DAY("$/D", CompoundUnit.base(365, 1, 1, -1, 0));

    private final String symbol;
    /**
     * The value of the unit; null for UNDEFINED.
     */
    final CompoundUnit value;
    private final PricingUnitEnum display;

    PricingUnitEnum(String symbol, CompoundUnit value) {
        this(symbol, value, null);
    }

    PricingUnitEnum(String symbol, CompoundUnit value, PricingUnitEnum display) {
        this.symbol = symbol;
        this.value = value;
        this.display = display;
    }

    @Override
    public PricingUnit multiplyBy(PricingUnit unit) {
        return CompoundUnit.combine(this, unit, 1);
    }

    @Override
    public PricingUnit divideBy(PricingUnit unit) {
        return CompoundUnit.combine(this, unit, -1);
    }

    @Override
    public PricingUnit displayUnit() {
        // Constants created without a display unit are their own display unit.
        return display == null ? this : display;
    }

    @Override
    public double convert(double value, PricingUnit to) {
        return CompoundUnit.convert(this, value, to);
    }

    @Override
    public double convertToDisplayUnit(double value) {
        return convert(value, displayUnit());
    }

    @Override
    public double convertFromDisplayUnit(double value) {
        // The reverse of convertToDisplayUnit: the value is read in the display unit and converted
        // into this one, so a PER_YEAR value shown in PERCENT_PER_YEAR comes back in PER_YEAR.
        return displayUnit().convert(value, this);
    }

    @Override
    public double convertToBaseUnit(double value) {
        // The null check serves UNDEFINED, the only constant with no value.
        return this.value == null ? value : this.value.convertToBaseUnit(value);
    }

    @Override
    public double convertFromBaseUnit(double value) {
        return this.value == null ? value : this.value.convertFromBaseUnit(value);
    }

    @Override
    public String toString() {
        return symbol;
    }
}
