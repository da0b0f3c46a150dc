/*
 * Models one pricing result as a table row. The result, its greek symbol and its formula text are
 * wrapped once as fixed observable values. The unit text is derived from the shared UI unit mode.
 * Numeric cells live in a map keyed by integer id and are created on first access.
 */
package com.fenvetro.options.calcgui;

import com.fenvetro.options.pricing.PricingResult;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

class ResultRow {
	final PricingResult result;
	final ObservableValue<PricingResult> resultProperty;
	final ObservableValue<String> greekProperty;
	final ObservableValue<String> formulaProperty;
	final ObservableValue<String> unitProperty;

	final Map<Integer, Value> values = new HashMap<>();

	public ResultRow(PricingResult result, ObjectProperty<UIUnits> uiUnits) {
		this.result = result;
		resultProperty = new SimpleObjectProperty<>(result);
		greekProperty = new SimpleObjectProperty<>(result.greekSymbol());
		formulaProperty = new SimpleObjectProperty<>(result.toFormulaString(true));
		// Maps the current UIUnits mode through take to either the result's own unit or its
		// display unit, then to text.
		unitProperty = BindUtil.lambda(uiUnits, units -> units.take(result.unit()).toString());
	}

	/**
	 * The same id always returns the same Value after the first call, so anything bound to its
	 * property sees later set calls.
	 */
	public Value value(int id) {
		Value value = values.get(id);
		if (value == null)
			values.put(id, value = new Value());
		return value;
	}

	static class Value {
		/**
		 * Starts at 0 until set is called.
		 */
		final SimpleDoubleProperty prop = new SimpleDoubleProperty();

		public void set(double v) {
			prop.set(v);
		}
	}
}
