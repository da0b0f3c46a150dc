/*
 * Holds one pricing shown in the calculator: its chart series, curve color and enabled flag,
 * result table column, and the property descriptors of the pricing class without Params and Price.
 * Equality, hash and ordering all depend only on id. updateStyle turns the color into CSS for the
 * series line and for every data point symbol, and it remembers the symbol style. addSeriesData
 * then applies that style to each point added later. Nodes that do not exist yet are skipped.
 */
package com.fenvetro.options.calcgui;

import com.fenvetro.options.pricing.Pricing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Node;
import javafx.scene.chart.XYChart;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TitledPane;
import javafx.scene.paint.Color;

/**
 * A pricing instance corresponds to a {@link Pricing} object.
 */
class PricingInstance implements Comparable<PricingInstance> {
    /**
     * Property names removed from the descriptors, so these two are not offered for editing.
     */
    private static final List<String> EXCLUDE_PROPS = Arrays.asList("Params", "Price");

    // data
    final int id;
    final String name;
    final String description;
    final Pricing pricing;
    final XYChart.Series<Double,Double> series = new XYChart.Series<>();

    // curve properties
    final Property<Color> color;
    final BooleanProperty enabled;

    // result table column
    final TableColumn<ResultRow,Double> column;

    // property descriptors (for use in properties table editor)
    final Map<String,PropertyDescriptor> propertyDescriptors;
    final Map<String,StringProperty> properties = new HashMap<>();

    final List<PricingInstance> dependsOn = new ArrayList<>();

    String dataSymbolStyle;
    /**
     * Default number format, five decimals.
     */
    String format = "%.5f";
    TitledPane title;

    public PricingInstance(int id, String description, String name, Pricing pricing, Color color, boolean enabled) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.pricing = pricing;
        this.color = new SimpleObjectProperty<>(color);
        this.enabled = new SimpleBooleanProperty(enabled);
        column = new TableColumn<>(name);
        propertyDescriptors = PropertyDescriptor.getPropertyDescriptors(pricing.getClass());
        // Removing through keySet drops these entries from the descriptor map itself.
        propertyDescriptors.keySet().removeAll(EXCLUDE_PROPS);
        series.setName(name);
    }

    public PricingInstance(int id, String description, Pricing pricing, Color color, boolean enabled) {
        // The display name is the pricing type's text.
        this(id, description, pricing.type().toString(), pricing, color, enabled);
    }

    void updateStyle() {
        Color c = color.getValue();
        // Channels run from 0 to 1 and are scaled and rounded; red 1, green 0.5, blue 0 gives
        // rgb(255,128,0).
        String colorString = String.format("rgb(%d,%d,%d)",
            Math.round(c.getRed() * 255), Math.round(c.getGreen() * 255), Math.round(c.getBlue() * 255));
        Node node = series.getNode();
        // The series has no node until a chart creates one, and then only the symbols are styled.
        if (node != null) {
            node.setStyle("-fx-stroke: " + colorString);
            node.setMouseTransparent(true); // prevents series lines from taking mouse events away from chart-content
        }
        // Two background layers, the series color and then white.
        dataSymbolStyle = "-fx-background-color: " + colorString + ", white";
        series.getData().forEach(this::updateDataSymbolStyle);
    }

    void addSeriesData(double x, double y) {
        XYChart.Data<Double,Double> data = new XYChart.Data<>(x, y);
        series.getData().add(data);
        updateDataSymbolStyle(data);
    }

    private void updateDataSymbolStyle(XYChart.Data<Double, Double> data) {
        Node node = data.getNode();
        if (node != null) {
            node.setStyle(dataSymbolStyle);
            node.setMouseTransparent(true); // prevents data point symbols from taking mouse events
        }
    }

    @Override
    public int compareTo(PricingInstance o) {
        // Ascending by id, consistent with equals.
        return id - o.id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PricingInstance that = (PricingInstance) o;

        return id == that.id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
