/*
 * Draws a labelled horizontal separator as one row of the params grid. The single StackPane is
 * added, moved and removed as the grid calls the RowSet hooks.
 */
package com.fenvetro.options.calcgui;

import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;

class SeparatorRow extends ParamsGrid.RowSet {

	private StackPane control;

	public SeparatorRow(String name) {
		Label label = new Label(name);
		label.getStyleClass().add("separator-label");
		control = new StackPane(new Separator(), label);
	}

	@Override
	public void addControls(int rowIndex, ParamsGrid paramsGrid) {
		paramsGrid.add(control, 0, rowIndex);
		// Spanning four columns from column 0 stretches the line across the row.
		GridPane.setColumnSpan(control, 4);
	}

	@Override
	public void moveControls(int rowIndex, ParamsGrid paramsGrid) {
		// Only the row changes; the column and span set in addControls stay in place.
		GridPane.setRowIndex(control, rowIndex);
	}

	@Override
	public void removeControls(ParamsGrid paramsGrid) {
		paramsGrid.getChildren().remove(control);
	}
}
