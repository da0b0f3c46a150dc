/*
 * A JavaFX spinner that edits a double kept in two linked properties: the spinner's boxed value
 * and the primitive doubleValue that callers use. A Sync listener copies each change from one to
 * the other, and its updating flag stops the copy from echoing back. The value factory steps from
 * doubleValue by the step property. When unitConversion is not the identity, its converter shows
 * values in display units and turns typed text back into internal units. Typed text is committed
 * to doubleValue on each key release.
 */
package com.fenvetro.options.calcgui;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.input.KeyEvent;
import javafx.util.StringConverter;

class DoubleSpinner extends Spinner<Double> {
    private static final VarFormatter CONVERTER = VarFormatter.INSTANCE;
    private final DoubleProperty step = new SimpleDoubleProperty(1);
    /**
     * Starts as NaN until a caller, a step or the editor sets a value.
     */
    private final DoubleProperty doubleValue = new SimpleDoubleProperty(Double.NaN);
    private final Sync sync = new Sync();
    private final ObjectProperty<Double> objValue;
    private final ObjectProperty<UnitConversion> unitConversion = new SimpleObjectProperty<>(UnitConversion.ID);

    public DoubleSpinner() {
        ValueFactory valueFactory = new ValueFactory();
        setValueFactory(valueFactory);
        setEditable(true);
        // Commits on every key release, so doubleValue follows the text while it is being typed.
        getEditor().setOnKeyReleased(this::commitText);
        objValue = valueFactory.valueProperty();
        objValue.addListener(sync);
        doubleValue.addListener(sync);
    }

    public DoubleProperty stepProperty() {
        return step;
    }

    public DoubleProperty doubleValueProperty() {
        return doubleValue;
    }

    public ObjectProperty<UnitConversion> unitConversionProperty() {
        return unitConversion;
    }

    private void commitText(KeyEvent e) {
        // Parses with the current converter, so text typed in display units comes back in internal
        // units.
        Double newValue = getValueFactory().getConverter().fromString(getEditor().getText());
        if (!Double.isNaN(newValue)) {
            // Blocks Sync so the value is not pushed back into the spinner, which would rewrite
            // the editor text while the user is typing.
            sync.updating = true;
            try {
                doubleValue.setValue(newValue);
            } finally {
                sync.updating = false;
            }
        }
    }

    class Sync implements ChangeListener<Object> {
        boolean updating;

        @Override
        public void changed(ObservableValue<?> observable, Object oldValue, Object newValue) {
            // Set while this listener or another method is writing, so the write it triggers on
            // the other property is not copied back.
            if (updating)
                return;
            updating = true;
            try {
                if (observable == objValue)
                    doubleValue.setValue((Number)newValue);
                else if (observable == doubleValue)
                    objValue.setValue((Double)newValue);
            } finally {
                updating = false;
            }
        }
    }

    class ValueFactory extends SpinnerValueFactory<Double> {
        ValueFactory() {
            initConverter();
            // A new unit conversion swaps the converter and re-renders the current value in the
            // new units.
            unitConversionProperty().addListener(observable -> updateConverter());
        }

        private void initConverter() {
            UnitConversion unitConversion = DoubleSpinner.this.unitConversion.get();
            setConverter(
                unitConversion.isIdentity() ?
                CONVERTER :
                new Converter(unitConversion));
        }

        private void updateConverter() {
            initConverter();
            double oldValue = doubleValue.getValue();
            sync.updating = true;
            try {
                // Setting an equal value fires no change, so NaN first forces the spinner to
                // redraw its text through the new converter. The flag keeps doubleValue from
                // seeing the passing NaN.
                setValue(Double.NaN);
                setValue(oldValue);
            } finally {
                sync.updating = false;
            }
        }

        @Override
        public void decrement(int steps) {
            // Works from doubleValue, not the boxed value; with value 1.0, step 0.1 and 3 steps it
            // passes 0.7 to VarFormatter.round, and Sync then copies the result to doubleValue.
            setValue(VarFormatter.round(doubleValue.getValue() - step.get() * steps));
        }

        @Override
        public void increment(int steps) {
            setValue(VarFormatter.round(doubleValue.getValue() + step.get() * steps));
        }
    }

    class Converter extends StringConverter<Double> {
        private final UnitConversion unitConversion;

        Converter(UnitConversion unitConversion) {
            this.unitConversion = unitConversion;
        }

        @Override
        public String toString(Double value) {
            // A spinner of a row made in display units gets this converter before its value.
            return value == null ? "" : CONVERTER.toString(unitConversion.convertToDisplay(value));
        }

        @Override
        public Double fromString(String string) {
            // Text is parsed as a display value and then converted back to internal units.
            return unitConversion.convertFromDisplay(CONVERTER.fromString(string));
        }
    }
}
