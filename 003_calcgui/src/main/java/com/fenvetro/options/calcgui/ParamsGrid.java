package com.fenvetro.options.calcgui;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.beans.property.Property;
import javafx.beans.value.ChangeListener;
import javafx.scene.Node;
import javafx.scene.layout.GridPane;

/**
 * <code>ParamsGrid</code> is a {@link GridPane} panel layout that arranges its items in a set of rows.
 * See the subclasses of {@link RowSet} for details and specifics of management of the contents
 * of the set of rows that may occupy one or even many rows.
 */
class ParamsGrid extends GridPane {
    /**
     * Row index where the next added row set starts.
     */
    private int curRowIndex;

    /**
     * Adds the specified row set into this parameters grid panel
     * and associate it with this panel for future updates and modifications.
     */
    public void addRowSet(RowSet row) {
        int rowIndex = curRowIndex;
        // For a Composite this adds each child in turn, and each child advances curRowIndex
        // itself. The final assignment gives the same total, e.g. children of 1 and 2 rows at row
        // 3 end at 6.
        row.addControls(rowIndex, this);
        row.rowIndex = rowIndex;
        row.grid = this;
        curRowIndex = rowIndex + row.getNRows();
    }

    /**
     * Removes the specified row set from this parameters grid panel
     * and moves the following rows of its parent composites up correspondingly.
     * This method is used for a subsequent {@link InsertionPoint#insert insert} of the row set afterwards.
     *
     * @return insertion point for the specified row set.
     */
    public InsertionPoint removeRowSet(RowSet row) {
        // Taken before the row is detached from its parent.
        int n = row.getNRows();
        row.removeControls(this);
        if (row.parent != null) {
            List<RowSet> parentRows = row.parent.rows;
            int parentIndex = parentRows.indexOf(row);
            assert parentIndex >= 0;
            parentRows.remove(row);
            // Row sets in the parent and all ancestors at or below the removed index move up by n.
            // The removed row is already out of the list, so it is not moved.
            moveUp(row.parent, row.rowIndex, n);
            return new InsertionPoint(row.parent, parentIndex, row.rowIndex);
        }
        // A row set without a parent shifts nothing. Only its start row is remembered.
        return new InsertionPoint(null, -1, row.rowIndex);
    }

    /**
     * The composite that holds the change, in each ancestor, keeps its start row (it may start at
     * the changed row); the rows after it move, and so does the end of the grid.
     */
    private void moveUp(Composite parent, int rowIndex, int delta) {
        for (RowSet child = null; parent != null; child = parent, parent = parent.parent) {
            for (RowSet row : parent.rows) {
                if (row != child && row.rowIndex >= rowIndex) {
                    int newRowIndex = row.rowIndex - delta;
                    row.moveControls(newRowIndex, this);
                    row.rowIndex = newRowIndex;
                }
            }
        }
        curRowIndex -= delta;
    }


    class InsertionPoint {
        private final Composite parent;
        private final int parentIndex;
        private final int rowIndex;

        public InsertionPoint(Composite parent, int parentIndex, int rowIndex) {
            this.parent = parent;
            this.parentIndex = parentIndex;
            this.rowIndex = rowIndex;
        }

        /**
         * Inserts the specified row set at this insertion point.
         * This method relies on the specified row set to be free
         * (not to be associated with the same or any other grid).
         */
        public void insert(RowSet row) {
            int n = row.getNRows();
            if (parent != null) {
                // Rows at or below the insertion index move down by n before the row joins the
                // parent, so the row itself is not shifted.
                moveUp(parent, rowIndex, -n);
                parent.rows.add(parentIndex, row);
                row.parent = parent;
            }
            // Makes addRowSet place the row at the remembered index. Afterwards curRowIndex points
            // past the last row of the grid again.
            int endRowIndex = ParamsGrid.this.curRowIndex;
            ParamsGrid.this.curRowIndex = rowIndex;
            addRowSet(row);
            ParamsGrid.this.curRowIndex = Math.max(endRowIndex, ParamsGrid.this.curRowIndex);
        }
    }

    abstract static class RowSet {
        Runnable onDestroy;

        int rowIndex;

        /**
         * Associated parameters grid.
         * The <code>grid</code> of a row set is set in {@link ParamsGrid#addRowSet ParamsGrid.addRowSet}.
         */
        ParamsGrid grid;

        /**
         * Parent composite of this row set.
         */
        Composite parent;

        // only called for leaf row sets
        public int getNRows() {
            return 1;
        }

        public abstract void addControls(int rowIndex, ParamsGrid paramsGrid);

        public abstract void moveControls(int rowIndex, ParamsGrid paramsGrid);

        public abstract void removeControls(ParamsGrid paramsGrid);

        // destroys this row set by notifying it about destroy and by removing all its controls from the associated grid
        public InsertionPoint destroy() {
            // Callbacks run while the row is still attached. A row never added to a grid returns
            // null.
            notifyDestroyed();
            if (grid != null)
                return grid.removeRowSet(this);
            return null;
        }

        public Node getValueControl() {
            return null;
        }

        public Property getValueProperty() {
            return null;
        }

        public void addChangeListener(ChangeListener listener) {
            // do nothing
        }

        public void setOnDestroy(Runnable onDestroy) {
            // Only one onDestroy callback can be set.
            if (this.onDestroy != null)
                throw new IllegalStateException("onDestroy is already set");
            this.onDestroy = onDestroy;
        }

        public void notifyDestroyed() {
            if (onDestroy != null)
                onDestroy.run();
        }
    }

    static class Composite extends RowSet {
        final List<RowSet> rows;
        RowSet factoryRow;

        Composite(List<RowSet> rows) {
            // A copy-on-write list lets loops over rows continue on a snapshot when rows are added
            // or removed meanwhile.
            this.rows = new CopyOnWriteArrayList<>(rows);
        }

        Composite(RowSet ... rows) {
            this(Arrays.asList(rows));
        }

        @Override
        public int getNRows() {
            return rows.stream().mapToInt(RowSet::getNRows).sum();
        }

        @Override
        public void addControls(int rowIndex, ParamsGrid paramsGrid) {
            for (RowSet row : rows) {
                paramsGrid.addRowSet(row);
                row.parent = this;
            }
        }

        @Override
        public void moveControls(int rowIndex, ParamsGrid paramsGrid) {
            for (RowSet row : rows) {
                // Children are laid out one after another from rowIndex, e.g. 1, 2 and 1 rows
                // starting at 5 go to 5, 6 and 8.
                row.moveControls(rowIndex, paramsGrid);
                row.rowIndex = rowIndex;
                rowIndex += row.getNRows();
            }
        }

        @Override
        public void removeControls(ParamsGrid paramsGrid) {
            for (RowSet row : rows)
                row.removeControls(paramsGrid);
        }

        @Override
        public void notifyDestroyed() {
            for (RowSet row : rows)
                row.notifyDestroyed();
        }

        public int getItemIndex(RowSet row) {
            return rows.indexOf(row);
        }
    }
}
