package com.fenvetro.options.pricing;

/**
 * A unit of a parameter or result. Units multiply and divide into compound units (a theta is
 * price per year), and every unit has a display unit that people read more easily (theta per
 * day, volatility in percent). Values are stored in the natural units and converted for display.
 * The interface has no default methods, so that it can be initialized after the enum its
 * constants refer to.
 */
public interface PricingUnit {
    PricingUnit UNDEFINED = PricingUnitEnum.UNDEFINED;
    PricingUnit PRICE = PricingUnitEnum.PRICE;
    PricingUnit UNIT = PricingUnitEnum.UNIT;
    PricingUnit PERCENT = PricingUnitEnum.PERCENT;
    PricingUnit BASIS_POINT = PricingUnitEnum.BASIS_POINT;
    PricingUnit YEAR = PricingUnitEnum.YEAR;
    PricingUnit MONTH = PricingUnitEnum.MONTH;
    PricingUnit WEEK = PricingUnitEnum.WEEK;
    PricingUnit DAY = PricingUnitEnum.DAY;
    PricingUnit PER_YEAR = PricingUnitEnum.PER_YEAR;
    PricingUnit PERCENT_PER_YEAR = PricingUnitEnum.PERCENT_PER_YEAR;
    PricingUnit BASIS_POINT_PER_YEAR = PricingUnitEnum.BASIS_POINT_PER_YEAR;

    PricingUnit multiplyBy(PricingUnit unit);

    PricingUnit divideBy(PricingUnit unit);

    /**
     * @return the unit to show values of this unit in; the unit itself when it is already fit
     * for display.
     */
    PricingUnit displayUnit();

    /**
     * Converts a value from this unit into the given one; UNDEFINED converts to anything as is.
     * @throws IllegalArgumentException if the units measure different things.
     */
    double convert(double value, PricingUnit to);

    double convertToBaseUnit(double value);

    double convertFromBaseUnit(double value);

    double convertToDisplayUnit(double value);

    double convertFromDisplayUnit(double value);
}
