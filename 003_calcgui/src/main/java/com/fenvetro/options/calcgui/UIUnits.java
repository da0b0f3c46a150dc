/*
 * Chooses the unit a pricing value is shown in: NATURAL keeps the value's own unit, and DISPLAY
 * uses its display unit.
 */
package com.fenvetro.options.calcgui;

import com.fenvetro.options.pricing.PricingUnit;

enum UIUnits {
	NATURAL,
	DISPLAY;

	public PricingUnit take(PricingUnit unit) {
		switch (this) {
		case NATURAL:
			return unit;
		case DISPLAY:
			return unit.displayUnit();
		default:
			throw new AssertionError();
		}
	}
}
