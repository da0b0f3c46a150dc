/*
 * Converts doubles between a value's data unit and the unit it is displayed in. VarAxis uses it
 * both to place points and to label ticks. ID pairs UNDEFINED with itself, so isIdentity reports
 * true.
 */
package com.fenvetro.options.calcgui;

import com.fenvetro.options.pricing.PricingUnit;

class UnitConversion {
	public static final UnitConversion ID = new UnitConversion(PricingUnit.UNDEFINED, PricingUnit.UNDEFINED);

	private final PricingUnit dataUnit;
	private final PricingUnit displayUnit;

	UnitConversion(PricingUnit dataUnit, PricingUnit displayUnit) {
		this.dataUnit = dataUnit;
		this.displayUnit = displayUnit;
	}

	UnitConversion(PricingUnit dataUnit, UIUnits units) {
		// With NATURAL, take returns the same unit for both fields, so isIdentity is true.
		this(dataUnit, units.take(dataUnit));
	}

	double convertToDisplay(double v) {
		return dataUnit.convert(v, displayUnit);
	}

	double convertFromDisplay(double v) {
		return displayUnit.convert(v, dataUnit);
	}

	boolean isIdentity() {
		return dataUnit == displayUnit;
	}
}
