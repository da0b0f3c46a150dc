/*
 * A JavaFX desktop calculator for option pricing: the user edits shared pricing parameters, picks
 * which pricing implementations to run, and reads the results in a table and a chart. Parameter
 * rows are built by reflection from property descriptors. Editing a row writes into the shared
 * params object and schedules a recalculation on a background CalcThread, tagged with a set of
 * CalcChange flags. Enabling a pricing's titled pane adds a table column and a chart series, kept
 * in id-sorted order. Each numeric row owns an XRange, which is bound to the chart's range
 * controls while its variable is the X variable. Factory and structural rows rebuild their
 * subtree, and values saved in backups carry across rebuilds.
 */
package com.fenvetro.options.calcgui;

import com.fenvetro.options.pricing.Params;
import com.fenvetro.options.pricing.ParamsFactory;
import com.fenvetro.options.pricing.ParamsProperty;
import com.fenvetro.options.pricing.Pricing;
import com.fenvetro.options.pricing.PricingParams;
import com.fenvetro.options.pricing.PricingResult;
import com.fenvetro.options.pricing.PricingResultEnum;
import com.fenvetro.options.pricing.PricingType;
import com.fenvetro.options.pricing.PricingTypeEnum;
import com.fenvetro.options.pricing.PricingUnit;
import com.fenvetro.options.pricing.PricingUnitEnum;
import com.fenvetro.options.pricing.UniversalParams;
import com.fenvetro.options.util.CaseClass;
import com.fenvetro.options.util.CaseClassLoader;
import com.fenvetro.options.util.CaseClassSet;
import com.sun.javafx.collections.ObservableListWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import javafx.animation.FadeTransition;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TitledPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.util.Callback;
import javafx.util.Duration;
import javafx.util.StringConverter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * UI code that changes what the calculation thread reads (params rebuilds, X selection,
 * chart-click positions) synchronizes on calcThread so that thread sees each change as a whole.
 */
public class OptionCalcApp extends Application {
    /**
     * Pricing colors are chosen by pricing id modulo the array length, so with eleven entries id
     * 11 reuses the first color.
     */
    private static final Color[] PRICING_COLORS = {
        Color.DARKBLUE,
        Color.GREEN,
        Color.DARKGOLDENROD,
        Color.VIOLET,
        Color.ORANGE,
        Color.DARKMAGENTA,
        Color.LIGHTBLUE,
        Color.DARKGREEN,
        Color.SLATEGREY,
        Color.BROWN,
        Color.CHOCOLATE,
    };
    /**
     * Only the first difference pricing gets this color; each later one is one darker() step
     * further.
     */
    private static final Color DIFF_COLOR = Color.RED;

    /**
     * The progress indicator is shown at this opacity while work is in progress and then fades to
     * fully transparent.
     */
    private static final double PROGRESS_OPACITY = 0.7;
    /**
     * Point symbols are drawn only when the chart has this many points or fewer (see
     * updateNChartPoints).
     */
    private static final int MAX_CHART_SYMBOLS = 50;
    /**
     * Width of grid column 0, which holds the radio button that selects a numeric row as the chart
     * X variable.
     */
    private static final int X_RADIO_WIDTH = 20;
    private static final double SPINNER_WIDTH = 110;
    private static final int PARAMS_PANE_WIDTH = 395;
    private static final int PRICINGS_PANE_WIDTH = 370;
    private static final int CHART_PANE_WIDTH = 800;
    private static final int ROW1_HEIGHT = 550;
    private static final int ROW2_HEIGHT = 300;
    /**
     * Starting value of nChartPoints; it is also one of the fixed choices in the points combo.
     */
    private static final int INITIAL_CHART_POINTS = 100;

    // --- Basic model data ---
    private final Property<Compute> compute = new SimpleObjectProperty<>(Compute.PRICE);
    /**
     * The one params object that all parameter rows write into; it is handed to every CalcRequest
     * and read when rows are built or rebuilt.
     */
    private final PricingParams params = new UniversalParams();

    // --- Calculation data ---
    private final CalcThread calcThread = new CalcThread();
    /**
     * Every created pricing, enabled or not, keyed by its id.
     */
    private final Map<Integer, PricingInstance> pricings = new HashMap<>();
    /**
     * Enabled pricings kept sorted for binary search; a pricing's index here is also its series
     * index in the chart and its offset among the pricing columns of the table.
     */
    private final List<PricingInstance> enabledPricings = new ArrayList<>();
    /**
     * Source list for the pricing-selection combos, which show a filtered view of it.
     */
    private final ObservableList<PricingInstance> observablePricings = new ObservableListWrapper<>(new ArrayList<>());

    // --- UI controls ---
    private ParamsGrid.Composite paramsComposite;
    /**
     * Root grid of the parameters panel; the compute row, the params composite and the UI settings
     * are added to it as one composite.
     */
    private final ParamsGrid paramsPane = new ParamsGrid();
    private final GridPane pricingsPane = new GridPane();
    private final TableView<ResultRow> resultsTable = new TableView<>();

    /**
     * Selected display unit system; unit labels, spinner conversions, table values and the Z axis
     * all rebind through it when it changes.
     */
    private final ObjectProperty<UIUnits> uiUnits = new SimpleObjectProperty<>(UIUnits.NATURAL);

    private final VarAxis xAxis = new VarAxis();
    private final VarAxis zAxis = new VarAxis();
    private final MarkedChart chart = new MarkedChart(xAxis, zAxis);

    /**
     * Current-value entries of the active X range; each one is drawn as a vertical chart mark and
     * is set when the chart is clicked.
     */
    private final ObservableList<InstanceProperty> xCurList = FXCollections.observableList(new ArrayList<>());
    /**
     * xStep, xMin, xMax and xScale are bound both ways to the active XRange in xVariableChanged,
     * so the chart's range spinners and scale combo edit the range of whichever variable is on X.
     */
    private final DoubleProperty xStep = new SimpleDoubleProperty(0);
    private final DoubleProperty xMin = new SimpleDoubleProperty(0);
    private final DoubleProperty xMax = new SimpleDoubleProperty(0);
    private final Property<VarAxisScale> xScale = new SimpleObjectProperty<>(VarAxisScale.LINEAR);
    /**
     * Bound one way to the unit conversion of the X variable's unit; it drives the X axis and the
     * range spinners.
     */
    private final Property<UnitConversion> xConversion = new SimpleObjectProperty<>(UnitConversion.ID);
    private final Property<Integer> nChartPoints = new SimpleObjectProperty<>(INITIAL_CHART_POINTS);
    private final Property<VarAxisScale> zScale = new SimpleObjectProperty<>(VarAxisScale.LINEAR);

    /**
     * The variable plotted on X; it can be briefly null while the row that owned it is being
     * destroyed.
     */
    private ObjectProperty<CalcVariable> xVariable = new SimpleObjectProperty<>();
    /**
     * Keyed by variable; a key can be a combined variable when several pricings expose the same
     * property (see createDoubleVarRow).
     */
    private Map<CalcVariable, XRange> xRanges = new LinkedHashMap<>();
    /**
     * Items of the X-variable combo; they are added and removed as numeric rows are created and
     * destroyed.
     */
    private ObservableList<CalcVariable> xVars = FXCollections.observableList(new ArrayList<>());
    /**
     * While set, value changes in the X combo are not pushed into xVariable, because editing the
     * combo's items during a rebuild can change its value.
     */
    private boolean xVarsUpdating; // true while the list of xVars is being rebuilt
    /**
     * Remembered so its properties can be unbound before another range is bound.
     */
    private XRange curXRange;

    /**
     * The result plotted on Z; kept in sync with both the plot combo and the selected table row.
     */
    private ObjectProperty<PricingResult> zResult = new SimpleObjectProperty<>(PricingResult.PRICE);
    /**
     * resultRows maps a result to its table row index and results maps the index back; both are
     * filled together in initResultsTable, so they always agree.
     */
    private Map<PricingResult, Integer> resultRows = new HashMap<>();
    private List<PricingResult> results = new ArrayList<>();

    // --- Used to save values for various parameters ---
    private Map<String, BackupVar> backupVars = new HashMap<>();

    // --- Used to delegate creation of specific params interfaces to corresponding factory ---
    private Map<String, ParamsFactory> backupInterfaces = new HashMap<>();

    /**
     * launch creates an instance of this Application and calls start on the JavaFX thread.
     */
    public static void main(String[] args) {
        launch(args);
    }

    // --- UI Initialization ---

    private void initParamsPane() {
        // Lays out the parameters panel: the compute selector on top, the generated params rows,
        // and then the UI settings.
        paramsPane.getStyleClass().add("params-pane");
        
        // Only the fourth column (unit labels) grows; the other columns are the X radio column and
        // two columns that size to their content.
        ColumnConstraints unitsCC = new ColumnConstraints();
        unitsCC.setHgrow(Priority.ALWAYS);
        paramsPane.getColumnConstraints().addAll(
            new ColumnConstraints(X_RADIO_WIDTH),
            new ColumnConstraints(),
            new ColumnConstraints(),
            unitsCC
        );
        // The compute combo is bound both ways to compute, so picking a value fires the rebuild
        // listener below.
        ControlsRow computeRow = createControlRow("Compute", combo(Arrays.asList(Compute.values()), compute));

        // Params
        paramsComposite = createNestedParamsRows(CalcVariable.PARAMS);
        // The whole params composite is rebuilt on a compute change, because createParamsVarRows
        // leaves out the property that is currently being computed; a focus index of -1 means no
        // control gets focus afterwards.
        compute.addListener(o -> {
            synchronized (calcThread) { // lock on calcThread while rebuilding params interface
                paramsComposite = rebuildParams(paramsComposite, -1, () -> createNestedParamsRows(CalcVariable.PARAMS));
            }
        });

        ParamsGrid.RowSet uiSettings = createUISettings();
        // Added as one composite so the params subtree can later be destroyed and reinserted at
        // the same place.
        paramsPane.addRowSet(new ParamsGrid.Composite(computeRow, paramsComposite, uiSettings));
    }

    private ParamsGrid.RowSet createUISettings() {
        // The units row passes null as its first control, leaving the X-selector column empty.
        ComboBox<UIUnits> unitsCombo = new ComboBox<>(FXCollections.observableList(Arrays.asList(UIUnits.values())));
        unitsCombo.valueProperty().bindBidirectional(uiUnits);
        ControlsRow unitsSetting = new ControlsRow(null, new Label("Units"), unitsCombo);
        return new ParamsGrid.Composite(new SeparatorRow("UI Settings"), unitsSetting);
    }

    private void createPricings() {
        // Ids are handed out only to pricings that are accepted, so they stay consecutive from
        // zero.
        int pricingId = 0;

        // Create standard pricings
        for (PricingType pricingType : CaseClassLoader.caseSet(PricingType.class, PricingTypeEnum.class)) {
            Pricing pricing;
            try {
                // Pricing types whose createPricing throws UnsupportedOperationException are
                // skipped without using an id.
                pricing = pricingType.createPricing();
            } catch (UnsupportedOperationException e) {
                continue;
            }
            // An implementation whose type() reports another case is rejected, because the
            // calculator identifies pricings by their type.
            if (pricing.type() != pricingType) {
                System.err.println("Pricing implementation " + pricing.getClass() + ".type() method is not implemented?");
                continue;
            }
            // The id later sets the pricing's grid row, its color, and which pricings its combos
            // may offer (only lower ids).
            int id = pricingId++;
            // The last argument is true only for the Black-Scholes type.
            addPricing(new PricingInstance(id, pricingType.getDescription(), pricing, PRICING_COLORS[id % PRICING_COLORS.length], pricingType == PricingType.BLACK_SCHOLES));
        }

        // Create diff pricings
        Color diffColor = DIFF_COLOR;
        // Two difference pricings are added, each comparing pricing #1 with #2 and with #3
        // respectively; this needs ids 1, 2 and 3 to exist when the loop runs.
        for (int i = 1; i <= 2; i++) {
            PricingInstance diffInstance = new PricingInstance(pricingId++,"Difference between two pricing formulas (#" + i + ")", "Diff" + i,
                new DiffPricing(pricings.get(1).pricing, pricings.get(i + 1).pricing), diffColor, false);
            // Differences are shown in scientific notation; for example 0.000123 is shown as
            // 1.2e-04.
            diffInstance.format = "%.1e";
            addPricing(diffInstance);
            // Each later difference pricing gets a darker shade of the previous color.
            diffColor = diffColor.darker();
        }
    }

    private void initResultsTable() {
        // One row per PricingResultEnum value in declaration order; the third value gets row index
        // 2, and results.get(2) returns it.
        for (PricingResult result : PricingResultEnum.values()) {
            // addResult registers the row with the calculation thread before it appears in the
            // table.
            addResult(resultsTable, new ResultRow(result, uiUnits));
            resultRows.put(result, this.results.size());
            this.results.add(result);
        }

        TableColumn<ResultRow, String> greekColumn = new TableColumn<>("");
        TableColumn<ResultRow, PricingResult> resultColumn = new TableColumn<>("Result");
        TableColumn<ResultRow, String> formulaColumn = new TableColumn<>("Formula");
        TableColumn<ResultRow, String> unitColumn = new TableColumn<>("Unit");
        greekColumn.setCellValueFactory(param -> param.getValue().greekProperty);
        resultColumn.setCellValueFactory(param -> param.getValue().resultProperty);
        formulaColumn.setCellValueFactory(param -> param.getValue().formulaProperty);
        unitColumn.setCellValueFactory(param -> param.getValue().unitProperty);
        resultsTable.getColumns().addAll(greekColumn, resultColumn, formulaColumn, unitColumn);
        // Selects the row of the initial Z result, which must be one of the enum values or the
        // lookup yields null.
        resultsTable.getSelectionModel().select(resultRows.get(zResult.get()));
        // One shared instance listens to both sides, so its updating flag stops the table and
        // zResult from updating each other in a loop.
        ZSelectionSync sync = new ZSelectionSync();
        resultsTable.getSelectionModel().selectedIndexProperty().addListener(sync);
        zResult.addListener(sync);
        resultsTable.getStyleClass().add("resultsTable");
    }

    private void initChart() {
        xAxis.setBoundsPadding(0);
        // The X axis follows the active range's scale and unit conversion through xScale and
        // xConversion.
        xAxis.axisScaleProperty().bind(xScale);
        xAxis.unitConversionProperty().bind(xConversion);
        xAxis.setOnMousePressed(this::chartMousePressed);
        zAxis.axisScaleProperty().bind(zScale);
        // The Z axis conversion is recomputed whenever the plotted result (and so its unit) or the
        // UI units change.
        zAxis.unitConversionProperty().bind(BindUtil.lambda(zResult, uiUnits, (result, units) -> new UnitConversion(result.unit(), units)));
        chart.setAnimated(false);
        chart.setLegendVisible(false);
        // Clicks on both the axis and the plot background move the current-value marks to the
        // clicked X.
        chart.getChartBackground().setOnMousePressed(this::chartMousePressed);
    }

    @NotNull
    private FlowPane createChartTopPane() {
        FlowPane plotPane = new FlowPane();

        // The plot combo shares the results list with the table, so its items line up with the
        // table rows.
        ComboBox<PricingResult> plotCombo = new ComboBox<>(FXCollections.observableList(results));
        plotCombo.setConverter(new StringConverter<PricingResult>() {
            @Override
            public String toString(PricingResult result) {
                // Shows each result together with its formula; fromString below is never needed
                // because the combo is not editable.
                return result + " = " + result.toFormulaString(true);
            }

            @Override
            public PricingResult fromString(String string) {
                return null;
            }
        });
        // Bound both ways to zResult, which ZSelectionSync keeps in step with the table selection.
        plotCombo.valueProperty().bindBidirectional(zResult);
        plotPane.setAlignment(Pos.CENTER_LEFT);

        CheckBox trendLinesCheckBox = new CheckBox();
        trendLinesCheckBox.selectedProperty().bindBidirectional(chart.showTrendLinesProperty());

        plotPane.getChildren().addAll(
            new Label("Plot "),
            plotCombo,
            new Label(" "),
            combo(EnumSet.allOf(VarAxisScale.class), zScale),
            new Label(" Trend lines "),
            trendLinesCheckBox
        );
        plotPane.getStyleClass().add("chart-top-pane");
        return plotPane;
    }

    @NotNull
    private FlowPane createChartBottomPane() {
        FlowPane rangePane = new FlowPane();
        ComboBox<CalcVariable> varCombo = new ComboBox<CalcVariable>(xVars);
        // Starts at the X variable as it is when the pane is built; later changes come through the
        // listener below.
        varCombo.valueProperty().set(xVariable.get());
        // Null values and changes made while xVars is being rebuilt are ignored, so only user
        // choices reach xVariable.
        varCombo.valueProperty().addListener( o -> {
            CalcVariable value = varCombo.valueProperty().get();
            if (value != null && !xVarsUpdating)
                xVariable.set(value);
        });
        // A one-element array works as a mutable flag inside the lambda; several xVariable changes
        // within one event become a single deferred combo update, which runs after the current
        // change (such as a rebuild that edits xVars) has finished.
        boolean[] scheduled = new boolean[1];
        xVariable.addListener( o -> {
            if (!scheduled[0]) {
                scheduled[0] = true;
                Platform.runLater(() -> {
                    varCombo.valueProperty().set(xVariable.get());
                    scheduled[0] = false;
                });
            }
        });

        // The conversion bound inside createDoubleSpinner is replaced just below by a binding to
        // xConversion, so the range spinners show values in the X variable's display units.
        DoubleSpinner minRange = createDoubleSpinner(xStep, PricingUnit.UNDEFINED);
        DoubleSpinner maxRange = createDoubleSpinner(xStep, PricingUnit.UNDEFINED);
        minRange.doubleValueProperty().bindBidirectional(xMin);
        minRange.unitConversionProperty().bind(xConversion);
        maxRange.doubleValueProperty().bindBidirectional(xMax);
        maxRange.unitConversionProperty().bind(xConversion);
        rangePane.setAlignment(Pos.CENTER_LEFT);
        // Fixed choices for the number of chart points, bound both ways to nChartPoints.
        ComboBox<Integer> nPtsCombo = new ComboBox<>(FXCollections.observableList(Arrays.asList(2, 3, 4, 5, 6, 7, 8, 9, 10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 200, 300, 400, 500, 600, 700, 800, 900, 1000)));
        nPtsCombo.valueProperty().bindBidirectional(nChartPoints);

        rangePane.getChildren().addAll(
            new Label("X: "),
            varCombo,
            new Label(" "),
            combo(EnumSet.allOf(VarAxisScale.class), xScale),
            new Label(" Range "),
            minRange,
            new Label(" - "),
            maxRange,
            new Label(" # pts "),
            nPtsCombo
        );
        rangePane.getStyleClass().add("chart-range-pane");
        return rangePane;
    }

    @NotNull
    private BorderPane createChartPane() {
        BorderPane chartPane = new BorderPane();
        chartPane.setTop(createChartTopPane());
        // The progress indicator is layered over the chart and follows the chart part of the
        // calculation.
        chartPane.setCenter(new StackPane(chart, createProgressIndicator(calcThread.chartProgressProperty())));
        chartPane.setBottom(createChartBottomPane());
        chartPane.getStyleClass().add("chartPane");
        return chartPane;
    }

    @NotNull
    private ProgressIndicator createProgressIndicator(DoubleProperty progressProperty) {
        ProgressIndicator progress = new ProgressIndicator();
        // Mouse-transparent so that clicks pass through to the chart underneath.
        progress.setMouseTransparent(true);
        progress.progressProperty().bind(progressProperty);
        progress.setMaxSize(100, 100);
        // Hidden at first; it becomes visible only through the listener below.
        progress.setOpacity(0);
        progressProperty.addListener(((observable, oldValue, newValue) -> {
            // A jump straight from 0 to 1 is ignored, so a fast calculation never flashes the
            // indicator. Any other change shows it, and reaching 1 fades it out over half a
            // second; for example, 0 to 0.3 shows it and 0.3 to 1 fades it.
            if (oldValue.doubleValue() == 0 && newValue.doubleValue() == 1)
                return;
            progress.setOpacity(PROGRESS_OPACITY);
            if (newValue.doubleValue() >= 1) {
                FadeTransition ft = new FadeTransition(Duration.seconds(0.5), progress);
                ft.setFromValue(PROGRESS_OPACITY);
                ft.setToValue(0);
                ft.play();
            }
        }));
        return progress;
    }

    // --- Model binding and calculation ---

    private void installModelListeners() {
        // Installed only after start has called xVariableChanged once directly.
        xVariable.addListener(o -> xVariableChanged());

        // Changing the plotted result, range or scale affects only the chart, so only a CHART
        // recalculation is requested.
        zResult.addListener(o -> scheduleCalc(EnumSet.of(CalcChange.CHART)));
        xMin.addListener(o -> scheduleCalc(EnumSet.of(CalcChange.CHART)));
        xMax.addListener(o -> scheduleCalc(EnumSet.of(CalcChange.CHART)));
        xScale.addListener(o -> scheduleCalc(EnumSet.of(CalcChange.CHART)));
        // The cast selects the InvalidationListener overload; a lambda alone would be ambiguous
        // between it and ListChangeListener.
        xCurList.addListener((InvalidationListener)o -> updateChartVerticalMarks());

        // A new point count schedules a chart recalculation and switches point symbols on or off.
        nChartPoints.addListener(o -> updateNChartPoints());
    }

    private void updateChartVerticalMarks() {
        // Marks are rebuilt from scratch. Global parameters (null instance) always get a mark, and
        // a pricing's parameter gets one only while the calculation thread holds that pricing.
        chart.clearVerticalMarks();
        for (InstanceProperty ip : xCurList) {
            if (ip.instance == null || calcThread.hasPricing(ip.instance)) {
                MarkedChart.VerticalMark vm = new MarkedChart.VerticalMark();
                vm.line().getStyleClass().add("chart-cur-mark-line");
                // The mark's X is bound to the row's value, so editing the parameter moves the
                // line.
                vm.XValueProperty().bind(ip.prop);
                chart.addVerticalMark(vm);
            }
        }
    }

    private void updateNChartPoints() {
        scheduleCalc(EnumSet.of(CalcChange.CHART));
        // Symbols are created only when the chart has few points
        chart.setCreateSymbols(nChartPoints.getValue() <= MAX_CHART_SYMBOLS);
        // Every pricing is restyled, enabled or not, after the symbol setting changes.
        pricings.values().forEach(PricingInstance::updateStyle);
    }

    // --- UI creation ---

    @Override
    public void start(Stage stage) throws Exception {
        // The order matters. The params pane creates the first numeric rows and sets xVariable.
        // The results table must exist before createPricings, because addPricing inserts columns
        // by position and builds value cells over the rows.
        initParamsPane();
        initResultsTable();
        initChart();
        createPricings();
        BorderPane chartPane = createChartPane();

        GridPane rootPane = new GridPane();
        paramsPane.setPadding(new Insets(8)); // padding inside the ScrollPane
        ScrollPane paramsScrollPane = new ScrollPane(paramsPane);
        // No horizontal scrollbar; the params column has a fixed width.
        paramsScrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        rootPane.add(paramsScrollPane, 0, 0);
        rootPane.add(new ScrollPane(pricingsPane), 1, 0);
        // The results table spans columns 0 and 1 in the second row, and the chart spans both rows
        // in column 2.
        rootPane.add(new StackPane(resultsTable, createProgressIndicator(calcThread.resultsProgressProperty())), 0, 1, 2, 1);
        rootPane.add(chartPane, 2, 0, 1, 2);
        rootPane.getStyleClass().add("root-pane");

        rootPane.getColumnConstraints().add(new ColumnConstraints(PARAMS_PANE_WIDTH));
        rootPane.getColumnConstraints().add(new ColumnConstraints(PRICINGS_PANE_WIDTH));
        // Only the chart column grows with the window; the first two columns keep their fixed
        // widths.
        rootPane.getColumnConstraints().add(new ColumnConstraints(0, CHART_PANE_WIDTH, Double.MAX_VALUE, Priority.ALWAYS, HPos.CENTER, true));

        rootPane.getRowConstraints().add(new RowConstraints(ROW1_HEIGHT));
        // The first row has a fixed height; the second row (the results table) takes the extra
        // vertical space.
        rootPane.getRowConstraints().add(new RowConstraints(0, ROW2_HEIGHT, Double.MAX_VALUE, Priority.ALWAYS, VPos.CENTER, true));

        Scene scene = new Scene(rootPane);
        // The stylesheet provides the style classes used throughout, such as "applicable" and the
        // chart mark class.
        scene.getStylesheets().add("calcgui.css");
        stage.setScene(scene);
        stage.setTitle("Option Calculator");
        stage.show();

        // Done after stage.show(): updateApplicable looks up each TitledPane's ".title" node,
        // which exists only once the pane's skin is created. The calculation thread starts last,
        // once the initial requests are queued.
        xVariableChanged();
        installModelListeners();
        updateApplicable();
        updateChartVerticalMarks();
        updateNChartPoints();
        calcThread.start();
    }

    private void chartMousePressed(MouseEvent mouseEvent) {
        // Example: if one pixel spans about 0.037 units, then dPow is 0.1, and a raw value of
        // 1.2345 becomes floor(12.345 + 0.5) * 0.1 = 1.2, which is then converted back from
        // display units to data units.
        double x = mouseEvent.getX();
        // Round it to a nice value
        double val = xAxis.getValueForDisplay(x);
        // Half the value difference between the neighboring pixels, which is roughly the value
        // width of one pixel.
        double dVal = Math.abs(xAxis.getValueForDisplay(x + 1) - xAxis.getValueForDisplay(x - 1)) / 2;
        // EPS keeps log10 defined when the pixel width comes out as zero.
        double dPow = Math.pow(10, Math.ceil(Math.log10(dVal + VarAxis.EPS))); // smallest power of 10 that is bigger than or equal to dVal
        x = Math.floor(val /dPow + 0.5) * dPow; // round it
        x = VarFormatter.round(x); // get rid of rounding errors
        x = xConversion.getValue().convertFromDisplay(x);

        // All marks are set under the lock so the calculation thread sees them change together;
        // with a combined range this sets the same value for every pricing that shares the
        // variable.
        synchronized (calcThread) {
            for (InstanceProperty ip : xCurList)
                if (ip.instance == null || calcThread.hasPricing(ip.instance))
                    ip.prop.setValue(x);
        }
    }

    // --- Helpers ---

    private static <T> ComboBox<T> combo(Collection<T> values) {
        // The values are copied into a new list, so the combo never works on the caller's
        // collection.
        return new ComboBox<>(FXCollections.observableList(new ArrayList<>(values)));
    }

    private static <T> ComboBox<T> combo(Collection<T> values, Property<T> prop) {
        ComboBox<T> combo = combo(values);
        // The combo and the property stay equal in both directions from here on.
        combo.valueProperty().bindBidirectional(prop);
        return combo;
    }

    private void addResult(TableView<ResultRow> resultsTable, ResultRow result) {
        // The calculation thread learns of each result row before the table shows it.
        calcThread.addResult(result);
        resultsTable.getItems().add(result);
    }

    private void addPricing(PricingInstance instance) {
        // The instance is registered in both the id map and the list behind the pricing combos.
        pricings.put(instance.id, instance);
        observablePricings.add(instance);
        ParamsGrid content = new ParamsGrid();
        content.getStyleClass().add("params-pane");
        content.getStyleClass().add("pricing-param-pane");
        // Column 0 matches the X radio width of the params pane; the name and value columns are
        // 150 px each.
        content.getColumnConstraints().add(new ColumnConstraints(X_RADIO_WIDTH));
        content.getColumnConstraints().add(new ColumnConstraints(150));
        content.getColumnConstraints().add(new ColumnConstraints(150));

        // Color
        ColorPicker colorPicker = new ColorPicker();
        // The picker and the instance color are bound both ways, and a color change restyles the
        // pricing through the listener below.
        colorPicker.valueProperty().bindBidirectional(instance.color);
        content.addRowSet(createControlRow("Color", colorPicker));

        // Params
        for (PropertyDescriptor pd : instance.propertyDescriptors.values()) {
            // One row per property of the pricing; read-only and unsupported properties become
            // label rows.
            content.addRowSet(createPricingPropertyRow(instance, pd));
        }

        // Expanded is bound both ways to enabled, so opening or closing a pane enables or disables
        // that pricing.
        instance.title = new TitledPane(instance.description, content);
        instance.title.setAnimated(false);
        instance.title.expandedProperty().bindBidirectional(instance.enabled);
        // The pane is placed in the grid row equal to its id, giving the panes a stable order.
        pricingsPane.add(instance.title, 0, instance.id);

        // Column
        instance.column.setMinWidth(80);
        // Each table cell reads this pricing's value property from its row, converted to the UI
        // units.
        instance.column.setCellValueFactory(new ResultValueFactory(instance));
        instance.column.setCellFactory(tableColumn -> new ResultCell(instance));
        instance.column.getStyleClass().add("number-column");

        instance.color.addListener(o -> instance.updateStyle());

        // Already-enabled pricings get their column and series straight away; later toggles go
        // through the listener below.
        if (instance.enabled.get())
            addPricingColumn(resultsTable, instance);
        instance.enabled.addListener((observable, oldValue, newValue) -> {
            if (newValue)
                addPricingColumn(resultsTable, instance);
            else
                removePricingColumn(resultsTable, instance);
            // Marks are recomputed because whether the calculation thread holds this pricing may
            // have changed.
            updateChartVerticalMarks();
        });
    }

    private ControlsRow<Property> createPricingPropertyRow(PricingInstance instance, PropertyDescriptor pd) {
        String propertyName = pd.name();
        Class<?> propertyType = pd.getPropertyType();
        // The property's class decides between a pricing selector, an editable row and a plain
        // label.
        PropKind kind = PropKind.forClass(propertyType);

        // Read-only properties are only displayed.
        if (!pd.isWritable())
            return createPricingLabelRow(instance, pd);

        if (kind == PropKind.PRICING) { // a pricing instance
            // Special handling for combos of pricings and labels
            // With possible dependencies
            ComboBox<PricingInstance> pricingCombo = new ComboBox<>(observablePricings.filtered(p -> p.id < instance.id));
            pricingCombo.setConverter(new StringConverter<PricingInstance>() {
                @Override
                public String toString(PricingInstance object) {
                    return object.name;
                }

                @Override
                public PricingInstance fromString(String string) {
                    return null;
                }
            });
            // The current value is matched by identity to the instance that wraps it; that
            // instance becomes the combo's starting value and a dependency.
            Pricing initialPricing = (Pricing)pd.readProp(instance.pricing);
            for (PricingInstance pricingInstance : pricings.values())
                if (pricingInstance.pricing == initialPricing) {
                    pricingCombo.setValue(pricingInstance);
                    instance.dependsOn.add(pricingInstance);
                }
            // When the selection changes, the old dependency is dropped, the new pricing is added
            // to the calculation thread, and the property is updated with all change kinds; the
            // old pricing is then removed only if nothing enabled still uses it.
            pricingCombo.valueProperty().addListener((observable, oldValue, newValue) -> {
                instance.dependsOn.remove(oldValue);
                instance.dependsOn.add(newValue);
                synchronized (calcThread) { // Should add dependencies and update changed pricing at the same time
                    calcThread.addPricing(newValue);
                    calcThread.updatePricingProp(EnumSet.allOf(CalcChange.class), instance, pd, newValue.pricing);
                    removePricingIfPossible(oldValue);
                }
            });
            return createControlRow(propertyName, pricingCombo);
        }

        // Pricing properties are edited through the same row builders as the global params, using
        // a variable bound to this instance.
        CalcVariable calcVar = CalcVariable.forPricing(instance, pd);
        ControlsRow<Property> row = createEditableVarRow(calcVar);
        // Kinds without an editor fall back to a read-only label.
        if (row == null)
            return createPricingLabelRow(instance, pd);

        // The row starts with the pricing's current property value.
        row.getValueProperty().setValue(pd.readProp(instance.pricing));
        // If the X variable includes this property, the chart sweeps it anyway, so only PARAMS is
        // flagged; otherwise every part is recalculated. convertToType turns the edited value into
        // the property's own type.
        row.addChangeListener((o, oldVal, newVal) ->
            calcThread.updatePricingProp(xVariable.get().contains(calcVar) ?
                EnumSet.of(CalcChange.PARAMS) :
                EnumSet.allOf(CalcChange.class),
                instance, pd, calcVar.kind.convertToType(newVal)));
        return row;
    }

    @Nullable
    @SuppressWarnings({"unchecked", "rawtypes"})
    private ControlsRow<Property> createEditableVarRow(CalcVariable calcVar) {
        // Picks an editor from the variable's kind; null means the kind has no editor.
        switch (calcVar.kind) {
        case BOOLEAN:
            return createCheckBoxVarRow(calcVar);
        case CASE_CLASS: {
            // The cases offered come from the case set of the current value, so a null value
            // leaves no way to list them.
            CaseClass caseClass = (CaseClass)calcVar.readObjectValue(params);
            if (caseClass == null) {
                System.err.println("Cannot get the cases for " + calcVar + " because the value is null");
                return null;
            }
            return createComboVarRow(calcVar, CaseClassLoader.caseSet(caseClass));
        }
        case ENUM:
            // A raw Class is needed because the enum type is known only at run time.
            return createComboVarRow(calcVar, EnumSet.allOf((Class) calcVar.type));
        case INT:
        case LONG:
        case DOUBLE:
            // Int, long and double properties all use the double spinner.
            return createDoubleVarRow(calcVar);
        }
        return null;
    }

    private ControlsRow<Property> createPricingLabelRow(PricingInstance instance, PropertyDescriptor propertyDescriptor) {
        Label label = new Label();
        String name = propertyDescriptor.name();
        ControlsRow<Property> row = createControlRow(name, label);
        // The label's text property is registered in the instance under the property name.
        instance.properties.put(name, label.textProperty());
        return row;
    }

    /**
     * A pricing stays in the calculation thread while it is enabled or while an enabled pricing
     * lists it in dependsOn. Otherwise it is removed and each of its own dependencies is checked
     * the same way; for example, disabling A, which depends on B, also removes B when nothing else
     * enabled uses B.
     */
    private void removePricingIfPossible(PricingInstance instance) {
        if (enabledPricings.contains(instance))
            return;
        for (PricingInstance pricing : enabledPricings)
            if (pricing.dependsOn.contains(instance))
                return;
        calcThread.removePricing(instance);
        instance.dependsOn.forEach(this::removePricingIfPossible);
    }

    private void addPricingColumn(TableView<ResultRow> table, PricingInstance instance) {
        // binarySearch relies on PricingInstance's natural ordering; for an absent item it returns
        // -(insertion point) - 1. For example, with [#0, #3] enabled, adding #2 gives -2, so it is
        // inserted at 1.
        int i = Collections.binarySearch(enabledPricings, instance); // enabled pricings are kept sorted
        // A non-negative result means the pricing is already enabled, which this method does not
        // allow.
        if (i >= 0)
            throw new IllegalStateException(); // already enabled
        i = -i - 1;
        enabledPricings.add(i, instance);
        // The offset 3 puts pricing columns after the symbol, result and formula columns; with no
        // pricings yet, index 3 pushes the unit column to 4.
        table.getColumns().add(3 + i, instance.column);
        calcThread.addPricing(instance);
        // The series goes in at the same sorted index as the pricing.
        chart.getData().add(i, instance.series);
        instance.updateStyle();
    }

    private void removePricingColumn(TableView<ResultRow> table, PricingInstance instance) {
        table.getColumns().remove(instance.column);
        chart.getData().remove(instance.series);
        enabledPricings.remove(instance);
        // Leaving the calculation thread can be skipped if other enabled pricings still depend on
        // this one.
        removePricingIfPossible(instance);
    }

    @NotNull
    private ParamsGrid.Composite createNestedParamsRows(CalcVariable parentVar) {
        // Uses the variable's declared type as the interface whose properties become rows.
        return createNestedParamsRows(parentVar, parentVar.type);
    }

    @NotNull
    private ParamsGrid.Composite createNestedParamsRows(CalcVariable parentVar, Class<?> paramsInterface) {
        // Only properties that produced exactly one row can act as the factory row or a structural
        // row; nested properties produce two rows and skipped ones produce none.
        List<ParamsGrid.RowSet> allRows = new ArrayList<>();
        Map<String, PropertyDescriptor> pds = PropertyDescriptor.getPropertyDescriptors(paramsInterface);
        ParamsGrid.RowSet factoryRow = null;
        List<ParamsGrid.RowSet> structuralRows = new ArrayList<>();
        for (PropertyDescriptor pd : pds.values()) {
            List<ParamsGrid.RowSet> propRows = createParamsVarRows(parentVar, pd);
            allRows.addAll(propRows);
            if (propRows.size() == 1) {
                ParamsGrid.RowSet rs = propRows.get(0);
                if (pd.annotation().factory() && factoryRow == null) {
                    // Only the first factory property that has a value control becomes the factory
                    // row.
                    if (rs.getValueProperty() != null) // only use as factoryRow when it has a control for value (that is why not factoryRow = propRow directly)
                        factoryRow = rs;
                } else if (pd.annotation().structural())
                    structuralRows.add(rs);
            }
        }
        ParamsGrid.Composite composite = new ParamsGrid.Composite(allRows);
        composite.factoryRow = factoryRow;
        if (factoryRow != null) {
            // Changing the factory remembers it under the parent's full name, writes freshly
            // created params into the shared object, and rebuilds this subtree from the factory's
            // interface, focusing the same row index.
            factoryRow.addChangeListener((o, oldVal, newVal) -> {
                rebuildParams(composite, composite.getItemIndex(composite.factoryRow), () -> {
                    ParamsFactory paramsFactory = (ParamsFactory)newVal;
                    backupInterfaces.put(parentVar.fullName, paramsFactory);
                    Params newParams = paramsFactory.createParams();
                    parentVar.writeObjectValue(params, newParams, true);
                    return createNestedParamsRows(parentVar, paramsFactory.paramsInterface());
                });
            });
        }
        // A structural change rebuilds the subtree from the parent's declared type, since the set
        // of applicable properties may have changed.
        for (ParamsGrid.RowSet structuralRow : structuralRows) {
            structuralRow.addChangeListener((o, oldVal, newVal) -> {
                rebuildParams(composite, composite.getItemIndex(structuralRow), () -> createNestedParamsRows(parentVar));
            });
        }
        return composite;
    }

    private ParamsGrid.Composite rebuildParams(ParamsGrid.Composite composite, int focusItemIndex, Supplier<ParamsGrid.Composite> supplier) {
        // Set before destroy, because destroying rows removes their items from xVars and can reset
        // the combo's value.
        xVarsUpdating = true;
        // The X variable is remembered by full name, because the rebuilt rows create new variable
        // objects.
        String xVarName = xVariable.get().fullName;
        // Destroying runs each row's onDestroy, which saves backups and removes the row's entries
        // from xRanges and xVars, possibly setting xVariable to null.
        ParamsGrid.InsertionPoint insertionPoint = composite.destroy();
        assert insertionPoint != null;
        ParamsGrid.Composite newComposite = supplier.get();
        insertionPoint.insert(newComposite);
        // find (possibly new) var that corresponds to xVar.fullName
        for (CalcVariable xVar : xVars)
            if (xVar.fullName.equals(xVarName)) {
                xVariable.set(xVar);
                break;
            }
        // if no corresponding variable was found (for example, if a solver was disabled) then use first variable in list
        if (xVariable.get() == null)
            xVariable.set(xVars.get(0));
        // A full recalculation is scheduled while the flag is still set, and applicability is
        // re-evaluated against the new params.
        scheduleCalc(EnumSet.allOf(CalcChange.class));
        xVarsUpdating = false;
        updateApplicable();
        // Focus returns to the row at the same index if the new composite still has one.
        if (focusItemIndex >= 0 && focusItemIndex < newComposite.rows.size()) {
            Node control = newComposite.rows.get(focusItemIndex).getValueControl();
            if (control != null)
                control.requestFocus();
        }
        return newComposite;
    }

    private List<ParamsGrid.RowSet> createParamsVarRows(CalcVariable parentVar, PropertyDescriptor pd) {
        // Read-only properties and properties the current parent value does not have produce no
        // rows.
        if (!pd.isWritable() ||
            !pd.hasProp(parentVar.readObjectValue(params)))
            return Collections.emptyList();

        CalcVariable calcVar = CalcVariable.nested(parentVar, pd);
        // The property selected for computation is left out, so it cannot also be set as an input.
        if (calcVar.fullName.equals(compute.getValue().fullPropName))
            return Collections.emptyList();

        ParamsProperty annotation = pd.annotation();
        if (annotation.nested()) {
            // Use backupInterfaces to properly supply saved version of specific sub-params interfaces
            // The actual interface is indicated by the corresponding factory. See nested code in createNestedParamsRows for details.
            ParamsGrid.Composite nestedComposite;
            if (backupInterfaces.containsKey(calcVar.fullName)) {
                ParamsFactory factory = backupInterfaces.get(calcVar.fullName);
                calcVar.writeObjectValue(params, factory.createParams(), true); // force create a new value
                nestedComposite = createNestedParamsRows(calcVar, factory.paramsInterface()); // use the specified factory params interface
            } else
                nestedComposite = createNestedParamsRows(calcVar); // use the declared property type
            List<ParamsGrid.RowSet> rows = new ArrayList<>();
            // A nested property yields a separator titled with its full name, followed by its own
            // composite.
            rows.add(new SeparatorRow(calcVar.fullName));
            rows.add(nestedComposite);
            return rows;
        }

        ControlsRow<Property> row = createEditableVarRow(calcVar);
        if (row == null)
            return Collections.emptyList();

        // Every edit schedules a recalculation: only PARAMS when this is the X variable itself,
        // otherwise everything.
        row.addChangeListener((o, oldVal, newVal) -> {
            if (!pd.annotation().factory()) {
                // However we do not update nested params on factoryVar changes because
                // we are about to ask for new nested params supplied by this factoryVar
                calcVar.writeObjectValue(params, newVal, true);
                // Applicability is re-checked after each write, since it can change which pricings
                // are shown as applicable.
                updateApplicable();
            }
            if (xVariable.get() == calcVar) {
                scheduleCalc(EnumSet.of(CalcChange.PARAMS));
            } else {
                scheduleCalc(EnumSet.allOf(CalcChange.class));
            }
        });
        return Collections.singletonList(row);
    }

    @NotNull
    private ControlsRow<Property> createCheckBoxVarRow(CalcVariable calcVar) {
        CheckBox checkBox = new CheckBox();
        ControlsRow<Property> row = createControlRow(getUIDescription(calcVar), checkBox);
        BackupVar backupVar = backupVars.computeIfAbsent(calcVar.fullName, BackupVar::new);
        if (backupVar.value != null)
            calcVar.writeObjectValue(params, backupVar.value, true);

        checkBox.selectedProperty().set((Boolean)calcVar.readObjectValue(params));
        row.setValueProperty(checkBox.selectedProperty(), calcThread);
        row.setOnDestroy(() -> {
            backupVar.value = checkBox.isSelected();
        });
        return row;
    }

    @SuppressWarnings("unchecked")
    private <T> ControlsRow<Property<T>> createComboVarRow(CalcVariable calcVar, Collection<T> values) {
        ComboBox<T> combo = combo(values);
        BackupVar backupVar = backupVars.computeIfAbsent(calcVar.fullName, BackupVar::new);
        // The backup is written only when it differs from the current value.
        if (backupVar.value != null && !backupVar.value.equals(calcVar.readObjectValue(params)))
            calcVar.writeObjectValue(params, backupVar.value, true);
        // The annotation default applies only when there is no backup; an empty default string
        // means none.
        String defStringValue = calcVar.annotation.defEnum();
        if (backupVar.value == null && !defStringValue.isEmpty()) {
            // for case classes the default value is looked up by string in the case set
            T defValue = calcVar.kind == PropKind.CASE_CLASS ? (T)((CaseClassSet)values).getByString(defStringValue) : ValueUtil.findValue(defStringValue, values);
            calcVar.writeObjectValue(params, defValue, true);
        }
        // The combo starts at whatever params now holds after the backup or default step.
        combo.valueProperty().setValue((T)calcVar.readObjectValue(params));
        ControlsRow<Property<T>> row = createControlRow(getUIDescription(calcVar), combo);
        row.setValueProperty(combo.valueProperty(), calcThread);
        // Saving the selection on destroy lets a rebuilt row restore it.
        row.setOnDestroy(() -> backupVar.value = combo.valueProperty().get());
        return row;
    }

    private ControlsRow createDoubleVarRow(CalcVariable calcVar) {
        RadioButton chartXButton = new RadioButton();
        // The radio is selected whenever the X variable includes this variable, which also covers
        // combined variables.
        ChangeListener<CalcVariable> xVariableListener = 
            (observable, oldValue, newValue) -> chartXButton.setSelected(newValue != null && newValue.contains(calcVar));
        xVariable.addListener(xVariableListener);

        String name = calcVar.toString();
        // Backups for numeric rows are keyed by toString(), which is the full name, as in the
        // checkbox and combo rows.
        BackupVar backupVar = backupVars.computeIfAbsent(name, BackupVar::new);
        // NaN marks an unset backup bound, so saved bounds win over the annotation's.
        double min = !Double.isNaN(backupVar.min) ?
                    backupVar.min :
                    calcVar.annotation.min();
        double max = !Double.isNaN(backupVar.max) ?
                    backupVar.max :
                    calcVar.annotation.max();
        VarAxisScale scale = backupVar.scale != null ?
                    backupVar.scale :
                    calcVar.annotation.logScale() ?
                    VarAxisScale.LOG :
                    VarAxisScale.LINEAR;
        double step = calcVar.annotation.step();
        // This step property is shared with the XRange, so xStep edits reach the spinner.
        DoubleProperty stepProp = new SimpleDoubleProperty(step);
        // A saved value wins over the annotation default; a NaN default leaves params unchanged.
        if (backupVar.value != null)
            calcVar.writeObjectValue(params, backupVar.value, true);
        else if (!Double.isNaN(calcVar.annotation.def()))
            calcVar.writeDoubleValue(params, calcVar.annotation.def(), true);
        ControlsRow<DoubleProperty> row = createDoubleSpinnerRow(getUIDescription(calcVar), calcVar.readDoubleValue(params), stepProp, calcVar.unit());
        // The radio goes into slot 0, which createControlRow leaves empty.
        row.setControl(0, chartXButton);
        // The instance is null for global parameters, which keeps their vertical mark visible at
        // all times.
        InstanceProperty ip = new InstanceProperty(calcVar.instance(), row.getValueProperty());
        // When xRanges already has an entry equal to this pricing variable, the two are merged
        // into one combined variable whose range spans both: for example, [0, 1] and [0.5, 2]
        // become [0, 2]. Both rows then receive chart-click values.
        if (calcVar.instance() != null && xRanges.containsKey(calcVar)) {
            XRange other = xRanges.get(calcVar);
            // merge two ranges
            xVars.remove(other.calcVar);
            CalcVariable combo = CalcVariable.combo(calcVar, other.calcVar);
            ArrayList<InstanceProperty> curList = new ArrayList<>(other.curList);
            curList.add(ip);
            xRanges.put(combo, new XRange(combo, name, curList, stepProp,
                Math.min(min, other.min.get()),
                Math.max(max, other.max.get()),
                scale));
            xVars.add(combo);
        } else {
            xRanges.put(calcVar, new XRange(calcVar, name, Collections.singletonList(ip), stepProp, min, max, scale));
            xVars.add(calcVar);
        }
        // On destroy the range and list entry are removed, X is cleared if it was this variable,
        // and the value, bounds and scale are saved for the next build.
        row.setOnDestroy(() -> {
            xVariable.removeListener(xVariableListener);
            XRange xRange = xRanges.remove(calcVar);
            xVars.remove(calcVar);
            if (xVariable.get() == calcVar)
                xVariable.set(null);
            backupVar.value = row.getValueProperty().get();
            backupVar.min = xRange.min.get();
            backupVar.max = xRange.max.get();
            backupVar.scale = xRange.scale.getValue();
        });

        // deal with X
        if (xVariable.get() == null)
            xVariable.set(calcVar);
        // The radio reflects whether this variable became or already was X.
        chartXButton.setSelected(xVariable.get() == calcVar);
        // Selecting the radio makes the range's variable, which may be the combined one, the X
        // variable under the calculation lock.
        chartXButton.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                synchronized (calcThread) {
                    xVariable.set(xRanges.get(calcVar).calcVar);
                }
            }
        });

        return row;
    }

    @NotNull
    private Label createUnitLabel(PricingUnit unit) {
        Label label = new Label();
        // The label text updates when the UI units change.
        label.textProperty().bind(BindUtil.lambda(uiUnits, units -> units.take(unit).toString()));
        return label;
    }

    @Nullable
    private Label createUnitLabelOrNull(PricingUnit unit) {
        // Undefined units get no label, so the row receives a null control in that position.
        return unit == PricingUnitEnum.UNDEFINED ? null : createUnitLabel(unit);
    }

    private ControlsRow<DoubleProperty> createDoubleSpinnerRow(String description, double initial, DoubleProperty stepProp, PricingUnit unit) {
        DoubleSpinner spinner = createDoubleSpinner(stepProp, unit);
        spinner.doubleValueProperty().setValue(initial);
        ControlsRow<DoubleProperty> row = createControlRow(description, spinner, createUnitLabelOrNull(unit));
        // The spinner's value property becomes the row's value property, passed along with
        // calcThread.
        row.setValueProperty(spinner.doubleValueProperty(), calcThread);
        return row;
    }

    private <T extends Property<?>> ControlsRow<T> createControlRow(String description, Control... controls) {
        // Slot 0 holds the X selector, slot 1 the description label, and the given controls
        // follow; two controls give an array of four.
        Control[] row = new Control[controls.length + 2];
        // row[0] is reserved for the X selector
        row[1] = new Label(description);
        System.arraycopy(controls, 0, row, 2, controls.length);
        return new ControlsRow<>(row);
    }

    private DoubleSpinner createDoubleSpinner(DoubleProperty step, PricingUnit unit) {
        DoubleSpinner spinner = new DoubleSpinner();
        spinner.setPrefWidth(SPINNER_WIDTH);
        // The spinner shows values in UI units through a conversion that follows uiUnits.
        spinner.unitConversionProperty().bind(conversionFor(unit));
        spinner.stepProperty().bind(step);
        return spinner;
    }

    @NotNull
    private ObservableValue<UnitConversion> conversionFor(PricingUnit dataUnit) {
        // Creates a conversion from the data unit to the current UI units, renewed whenever
        // uiUnits changes.
        return BindUtil.lambda(uiUnits, units -> new UnitConversion(dataUnit, units));
    }

    private String getUIDescription(CalcVariable calcVar) {
        // For example, formula name "r" and description "Rate" give "r - Rate"; an empty
        // description falls back to the local name and ignores the formula name.
        String description = calcVar.annotation.description();
        if (description.isEmpty())
            description = calcVar.localName;
        else if (!calcVar.annotation.formulaName().isEmpty())
            description = calcVar.annotation.formulaName() + " - " + description;
        return description;
    }

    private void xVariableChanged() {
        // The previous range is unbound first; otherwise the bidirectional bindings would tie two
        // variables' ranges together.
        if (curXRange != null) {
            xCurList.clear();
            xStep.unbindBidirectional(curXRange.step);
            xMin.unbindBidirectional(curXRange.min);
            xMax.unbindBidirectional(curXRange.max);
            xScale.unbindBidirectional(curXRange.scale);
            xConversion.unbind();
        }
        CalcVariable var = xVariable.get();
        curXRange = xRanges.get(var);
        // With no X variable the chart keeps its last range values and no recalculation is
        // scheduled.
        if (curXRange == null)
            return;

        xCurList.addAll(curXRange.curList);
        // bindBidirectional first copies the range's values into xStep, xMin, xMax and xScale, so
        // the chart controls take on the new variable's range.
        xStep.bindBidirectional(curXRange.step);
        xMin.bindBidirectional(curXRange.min);
        xMax.bindBidirectional(curXRange.max);
        xScale.bindBidirectional(curXRange.scale);
        xConversion.bind(conversionFor(var.unit()));
        scheduleCalc(EnumSet.of(CalcChange.CHART));
    }

    // --- CALCULATIONS ---

    private void scheduleCalc(EnumSet<CalcChange> changes) {
        // Each request captures the current compute mode, params, X and Z choices, range, point
        // count and scale at the time it is scheduled.
        calcThread.scheduleCalc(changes, new CalcRequest(compute.getValue(), params, xVariable.get(), zResult.get(), xMin.getValue(), xMax.getValue(),
                nChartPoints.getValue(), xScale.getValue()));
    }

    private void updateApplicable() {
        // Toggles the "applicable" style class on each pricing's title node according to
        // isApplicable for the current params; the class is added or removed only when its
        // presence must change.
        for (PricingInstance instance : pricings.values()) {
            boolean applicable = instance.pricing.isApplicable(params);
            String styleClass = "applicable";
            ObservableList<String> styleClasses = instance.title.lookup(".title").getStyleClass();
            if (applicable && !styleClasses.contains(styleClass))
                styleClasses.add(styleClass);
            else if (!applicable && styleClasses.contains(styleClass))
                styleClasses.remove(styleClass);
        }
    }

    // --- Helper classes ---

    private static class BackupVar {
        final String fullName;
        /**
         * value, min, max and scale stay null or NaN until a row is destroyed, and a null or NaN
         * field means there is no backup for it.
         */
        Object value;
        double min = Double.NaN;
        double max = Double.NaN;
        VarAxisScale scale;

        public BackupVar(String fullName) {
            this.fullName = fullName;
        }
    }

    private class InstanceProperty {
        /**
         * Null for global parameters; otherwise the pricing whose property this is.
         */
        final PricingInstance instance;
        final DoubleProperty prop;

        public InstanceProperty(PricingInstance instance, DoubleProperty prop) {
            this.instance = instance;
            this.prop = prop;
        }
    }

    /**
     * The range of one X variable. Min, max and scale are its own properties, while step is shared
     * with the row's spinner.
     */
    private static class XRange {
        final CalcVariable calcVar;
        final String name;
        final List<InstanceProperty> curList;
        final DoubleProperty step;
        final DoubleProperty min;
        final DoubleProperty max;
        final Property<VarAxisScale> scale;

        public XRange(CalcVariable calcVar, String name, List<InstanceProperty> curList, DoubleProperty step, double min, double max,
            VarAxisScale scale)
        {
            this.calcVar = calcVar;
            this.name = name;
            this.curList = curList;
            this.step = step;
            this.min = new SimpleDoubleProperty(min);
            this.max = new SimpleDoubleProperty(max);
            this.scale = new SimpleObjectProperty<>(scale);
        }
    }

    // Keeps the selected row of the results table and the plotted result in sync
    private class ZSelectionSync implements ChangeListener<Object> {
        /**
         * Guards against re-entry while one side is pushing its change to the other.
         */
        boolean updating;

        @Override
        public void changed(ObservableValue<?> observable, Object oldValue, Object newValue) {
            if (updating)
                return;
            updating = true;
            try {
                if (observable == resultsTable.getSelectionModel().selectedIndexProperty()) {
                    Integer index = (Integer)newValue;
                    // An index of -1 (no selection) leaves zResult unchanged.
                    if (index >= 0)
                        zResult.setValue(results.get(index));
                } else if (observable == zResult)
                    resultsTable.getSelectionModel().select(resultRows.get(zResult.get()));
            } finally {
                updating = false;
            }
        }
    }

    private static class ResultCell extends TableCell<ResultRow,Double> {
        private final PricingInstance instance;

        public ResultCell(PricingInstance instance) {
            this.instance = instance;
        }

        @Override
        protected void updateItem(Double item, boolean empty) {
            super.updateItem(item, empty);
            // Null and NaN values show as empty text; Locale.US keeps a period as the decimal
            // separator whatever the system locale.
            setText(item == null || Double.isNaN(item) ? "" : String.format(Locale.US, instance.format, item));
        }
    }

    private class ResultValueFactory implements Callback<TableColumn.CellDataFeatures<ResultRow, Double>, ObservableValue<Double>> {
        private final PricingInstance instance;

        public ResultValueFactory(PricingInstance instance) {
            this.instance = instance;
        }

        @Override
        public ObservableValue<Double> call(TableColumn.CellDataFeatures<ResultRow, Double> param) {
            ResultRow row = param.getValue();
            // Each row keeps one value property per pricing id.
            SimpleDoubleProperty valueProp = row.value(instance.id).prop;
            return new ObjectBinding<Double>() {
                {
                    // The cell value is recomputed when either the raw value or the UI units
                    // change.
                    bind(valueProp, uiUnits);
                }
                @Override
                protected Double computeValue() {
                    PricingUnit unit = row.result.unit();
                    PricingUnit uiUnit = uiUnits.get().take(unit);
                    // Values are stored in the result's own unit and converted to the unit chosen
                    // by the current UI units.
                    return unit.convert(valueProp.get(), uiUnit);
                }
            };
        }
    }
}
