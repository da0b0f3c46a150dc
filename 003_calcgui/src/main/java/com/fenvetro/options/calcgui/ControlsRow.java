/*
 * A grid row made of an array of controls, one per column, where null entries are empty cells that
 * adding, moving and removing skip. The row can be given one value property, whose changes are
 * forwarded to the registered listeners while holding the CalcThread's lock.
 */
package com.fenvetro.options.calcgui;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.value.ChangeListener;
import javafx.scene.Node;
import javafx.scene.layout.GridPane;

class ControlsRow<T extends Property> extends ParamsGrid.RowSet {
    private final Node[] controls;
    private T prop;
    private final List<ChangeListener> changeListeners = new ArrayList<>();

    public ControlsRow(Node... controls) {
        this.controls = controls;
    }

    /**
     * Fills an empty column slot later; each slot can be set only once, and i must be within the
     * array passed to the constructor.
     */
    public void setControl(int i, Node node) {
        if (controls[i] != null)
            throw new IllegalStateException("Control " + i + " is already set");
        controls[i] = node;
    }

    @Override
    public void addControls(int rowIndex, ParamsGrid paramsGrid) {
        for (int i = 0; i < controls.length; i++) {
            Node control = controls[i];
            if (control != null)
                paramsGrid.add(control, i, rowIndex);
        }
    }

    @Override
    public void moveControls(int rowIndex, ParamsGrid paramsGrid) {
        for (Node control : controls) {
            if (control != null)
                GridPane.setRowIndex(control, rowIndex);
        }
    }

    @Override
    public void removeControls(ParamsGrid paramsGrid) {
        for (Node control : controls) {
            if (control != null)
                paramsGrid.getChildren().remove(control);
        }
    }

    /**
     * The third column holds the value control when the row has one.
     */
    @Override
    public Node getValueControl() {
        return controls.length >= 3 ? controls[2] : null;
    }

    @Override
    public T getValueProperty() {
        return prop;
    }

    /**
     * Can be called only once per row. Listeners run inside synchronized(calcThread), so writes
     * they queue together cannot be split across runs by waitCalc or by the update drain in
     * doCalc.
     */
    @SuppressWarnings("unchecked")
    public void setValueProperty(T prop, CalcThread calcThread) {
        if (this.prop != null)
            throw new IllegalStateException("value property already set");
        this.prop = prop;
        prop.addListener((ChangeListener) (o, oldVal, newVal) -> {
            synchronized (calcThread) {
                for (ChangeListener listener : changeListeners)
                    listener.changed(o, oldVal, newVal);
            }
        });
    }

    @Override
    public void addChangeListener(ChangeListener listener) {
        changeListeners.add(listener);
    }
}
