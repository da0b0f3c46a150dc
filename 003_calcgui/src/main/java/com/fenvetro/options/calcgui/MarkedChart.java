/*
 * A line chart that draws vertical marker lines and, optionally, one least-squares trend line per
 * series over the plot. Both kinds of line are plain Line nodes among the plot children,
 * positioned from axis display positions each time layoutPlotChildren runs. Marks are laid out
 * again whenever the mark list or any mark's x value changes. Trend lines are refit right away
 * when showTrendLines changes. Changes to the series list or to a tracked series' data go through
 * one shared listener that merges them into a single deferred layout via Platform.runLater.
 */
package com.fenvetro.options.calcgui;

import com.fenvetro.options.util.LinearRegression;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.BooleanPropertyBase;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Tooltip;
import javafx.scene.shape.Line;
import javafx.scene.shape.Path;

class MarkedChart extends LineChart<Double,Double> {
    /**
     * The extractor makes the list report a change when any mark's xValue changes, so moving a
     * mark lays it out again.
     */
    private final ObservableList<VerticalMark> verticalMarks = FXCollections.observableArrayList(
        vm -> new Observable[] { vm.xValue });
    /**
     * Kept index-aligned with getData(): entry i belongs to series i while trend lines are shown.
     */
    private final List<TrendLine> trendLines = new ArrayList<>();
    private final BooleanProperty showTrendLines = new BooleanPropertyBase() {
        @Override
        public Object getBean() {
            return MarkedChart.this;
        }

        @Override
        public String getName() {
            return "showTrendLines";
        }

        @Override
        protected void invalidated() {
            // Runs right away, so hiding removes the lines and showing builds them.
            layoutTrendLines();
        }
    };
    /**
     * Held in a field so each TrendLine can remove exactly this listener instance when it is
     * destroyed.
     */
    private final InvalidationListener relayoutTrendLinesListener = observable -> relayoutTrendLines();
    /**
     * True while a layout is queued, so a burst of data changes causes only one trend-line layout.
     */
    private boolean relayoutTrendLinesScheduled;

    public MarkedChart(VarAxis xAxis, VarAxis yAxis) {
        super(xAxis, yAxis);
        verticalMarks.addListener((InvalidationListener)observable -> {
            layoutVerticalMarks();
        });
        getData().addListener(relayoutTrendLinesListener);
    }

    @Override
    public VarAxis getXAxis() {
        return (VarAxis)super.getXAxis();
    }

    @Override
    public VarAxis getYAxis() {
        return (VarAxis)super.getYAxis();
    }

    public void addVerticalMark(VerticalMark vm) {
        // Duplicates are ignored, since a node can appear only once among the plot children.
        if (verticalMarks.contains(vm))
            return;
        // The line is added before the mark so that the list listener finds it already in the plot
        // when it positions it.
        getPlotChildren().add(vm.line);
        verticalMarks.add(vm);
    }

    public void clearVerticalMarks() {
        for (VerticalMark vm : verticalMarks)
            getPlotChildren().remove(vm.line);
        verticalMarks.clear();
    }

    public BooleanProperty showTrendLinesProperty() {
        return showTrendLines;
    }

    @Override
    protected void layoutPlotChildren() {
        super.layoutPlotChildren();
        // LineChart keeps the last path of a series whose data were all removed, so a pricing
        // that now gives no points would still show its old curve.
        for (XYChart.Series<Double, Double> series : getData())
            if (series.getData().isEmpty() && series.getNode() instanceof Path)
                ((Path) series.getNode()).getElements().clear();
        layoutVerticalMarks();
        layoutTrendLines();
        // Prevent chart background from filtering mouse events.
        Node plotContent = lookup(".plot-content");
        // Siblings of the plot content, the background among them, stop taking mouse events so
        // they reach the plot content.
        for (Node n : plotContent.getParent().getChildrenUnmodifiable())
            if (n != plotContent)
                n.setMouseTransparent(true);
    }

    private void layoutVerticalMarks() {
        VarAxis xAxis = getXAxis();
        VarAxis yAxis = getYAxis();
        double lowerY = yAxis.getLowerBound();
        double upperY = yAxis.getUpperBound();
        for (VerticalMark vm : verticalMarks) {
            vm.line.setStartX(xAxis.getDisplayPosition(vm.xValue.get()));
            vm.line.setEndX(xAxis.getDisplayPosition(vm.xValue.get()));
            // The y end points span the axis bounds, so each mark covers the full plot height.
            vm.line.setStartY(yAxis.getDisplayPositionDirect(lowerY));
            vm.line.setEndY(yAxis.getDisplayPositionDirect(upperY));
        }
    }

    private void relayoutTrendLines() {
        if (relayoutTrendLinesScheduled)
            return;
        relayoutTrendLinesScheduled = true;
        Platform.runLater(this::layoutTrendLines);
    }

    private void layoutTrendLines() {
        // Cleared first so that data changes made during this layout can queue a new one.
        relayoutTrendLinesScheduled = false;
        if (!showTrendLines.get()) {
            removeTrendLines();
            return;
        }
        // A size mismatch rebuilds every line. Otherwise only entries whose series object was
        // replaced at the same index are recreated, and all of them are refit.
        if (trendLines.size() != getData().size()) {
            removeTrendLines();
            for(XYChart.Series<Double,Double> series : getData()) {
                TrendLine trendLine = new TrendLine(series);
                updateTrendLine(trendLine);
                trendLines.add(trendLine);
            }
        } else {
            for (int i = 0; i < getData().size(); i++) {
                XYChart.Series<Double,Double> series = getData().get(i);
                TrendLine trendLine = trendLines.get(i);
                if (trendLine.series != series) {
                    trendLine.destroy();
                    trendLine = new TrendLine(series);
                    trendLines.set(i, trendLine);
                }
                updateTrendLine(trendLine);
            }
        }
    }

    private void updateTrendLine(TrendLine trendLine) {
        XYChart.Series<Double, Double> series = trendLine.series;
        VarAxis xAxis = getXAxis();
        VarAxis yAxis = getYAxis();

        VarAxis.AxisConversion xCnv = xAxis.axisConversion();
        VarAxis.AxisConversion yCnv = yAxis.axisConversion();
        LinearRegression regression = new LinearRegression();
        for (XYChart.Data<Double,Double> data : series.getData())
            regression.add(xCnv.transform(data.getXValue()), yCnv.transform(data.getYValue()));

        Line line = trendLine.line;
        // With fewer than two points no line can be fitted; it is hidden but kept for later
        // refits.
        if (regression.n() < 2) {
            line.setVisible(false);
            return;
        }
        double a = regression.alpha();
        double b = regression.beta();
        double lowerX = xAxis.getLowerBound();
        double upperX = xAxis.getUpperBound();
        line.setStartX(xAxis.getDisplayPositionDirect(lowerX));
        line.setEndX(xAxis.getDisplayPositionDirect(upperX));
        // For a = 1, b = 2 and x bounds 0 to 10, the line runs from y = 1 to y = 21.
        line.setStartY(yAxis.getDisplayPositionDirect(a + b * lowerX));
        line.setEndY(yAxis.getDisplayPositionDirect(a + b * upperX));
        line.setVisible(true);
        // Locale.US keeps a decimal point; the example above reads "2.000 * x + 1.000".
        trendLine.tooltip.setText(String.format(Locale.US, "%.3f * x + %.3f", b, a));
    }

    private void removeTrendLines() {
        trendLines.forEach(TrendLine::destroy);
        trendLines.clear();
    }

    public Node getChartBackground() {
        return lookup(".chart-plot-background");
    }

    static class VerticalMark {
        private final DoubleProperty xValue = new SimpleDoubleProperty();
        private final Line line = new Line();

        public DoubleProperty XValueProperty() {
            return xValue;
        }

        public Line line() {
            return line;
        }
    }

    private class TrendLine {
        final XYChart.Series<Double, Double> series;
        final Line line = new Line();
        final Tooltip tooltip = new Tooltip();

        TrendLine(XYChart.Series<Double, Double> series) {
            this.series = series;
            // Data changes of this series trigger a refit; destroy removes the listener again.
            series.getData().addListener(relayoutTrendLinesListener);
            getPlotChildren().add(line);
            Tooltip.install(line, tooltip);
            // The line follows the series node's style, so it takes the same stroke color that the
            // series gets.
            line.styleProperty().bind(series.getNode().styleProperty());
            line.getStyleClass().add("chart-trend-line");
        }

        void destroy() {
            series.getData().removeListener(relayoutTrendLinesListener);
            getPlotChildren().remove(line);
            line.styleProperty().unbind();
        }
    }
}
