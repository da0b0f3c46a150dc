/*
 * Drives the Option Calculator window through its controls and compares what it shows with
 * pricings computed directly. The JavaFX toolkit starts once per class, and each test opens a
 * fresh window. Every touch of the scene goes through fx, which runs the work on the FX thread and
 * waits for it. Controls are found by their row labels, in the params form or in a pricing's
 * titled pane. Results arrive later from the calculation thread, so checks poll with waitFor until
 * table or chart values match. closeWindow then fails the test on any uncaught exception recorded
 * in the meantime.
 */
package com.fenvetro.options.calcgui;

import com.fenvetro.options.pricing.BarrierType;
import com.fenvetro.options.pricing.BinomialTreePricing;
import com.fenvetro.options.pricing.BjerksundStenslandPricing;
import com.fenvetro.options.pricing.BlackScholesPricing;
import com.fenvetro.options.pricing.BlackScholesUniversalPricing;
import com.fenvetro.options.pricing.MertonReinerRubinsteinBarrierPricing;
import com.fenvetro.options.pricing.OptionPayoff;
import com.fenvetro.options.pricing.OptionStyle;
import com.fenvetro.options.pricing.Pricing;
import com.fenvetro.options.pricing.PricingResult;
import com.fenvetro.options.pricing.UniversalParams;
import com.fenvetro.options.pricing.VanillaBarrierOptionParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.geometry.Point2D;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.chart.XYChart;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TitledPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

/**
 * The jobs of the Option Calculator window, done as a user does them: each test opens the window,
 * sets its controls and waits until the calculation thread shows the results.
 */
public class OptionCalcAppTest {
    /**
     * Bounds each single fx call and, separately, the whole polling of one waitFor.
     */
    private static final long TIMEOUT_MS = 30000;
    /**
     * What the window threw on the FX thread; a test fails on any.
     */
    private static final List<Throwable> FX_ERRORS = new CopyOnWriteArrayList<>();

    /**
     * Both are set anew by openWindow before each test. root is the scene's root node, where all
     * lookups start.
     */
    private Stage stage;
    private Parent root;

    @BeforeClass
    public static void startToolkit() throws Exception {
        // As the default handler, it receives uncaught exceptions from every thread that has no
        // handler of its own, including the window's event handlers on the FX thread. Each
        // exception is printed and kept for closeWindow.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            e.printStackTrace();
            FX_ERRORS.add(e);
        });
        // Platform.startup may run only once per JVM, hence @BeforeClass. The latch holds the test
        // thread until the toolkit has run the startup runnable.
        CountDownLatch started = new CountDownLatch(1);
        Platform.startup(started::countDown);
        started.await();
        // Without this, closing the only window after a test would shut the toolkit down. The next
        // test's fx calls would then never run and would time out.
        Platform.setImplicitExit(false);
    }

    @Before
    public void openWindow() throws Exception {
        // Stages must be created on the FX thread, so the app is started inside fx on a new Stage.
        stage = fx(() -> {
            Stage s = new Stage();
            new OptionCalcApp().start(s);
            return s;
        });
        root = stage.getScene().getRoot();
    }

    @After
    public void closeWindow() throws Exception {
        fx(() -> {
            stage.close();
            return null;
        });
        // The list is copied and cleared before the assertion, so the next test starts empty even
        // when this one fails. The window is already closed by then.
        List<Throwable> errors = new ArrayList<>(FX_ERRORS);
        FX_ERRORS.clear();
        assertEquals("exceptions on the FX thread", Collections.emptyList(), errors);
    }

    @Test
    public void pricesTheEnteredParams() throws Exception {
        // The underlying is typed and the payoff chosen as a user would do it. The reference below
        // applies the same two changes to the defaults.
        fx(() -> {
            type(control(params(), "S - Underlying price"), "110");
            select(control(params(), "Payoff"), "PUT");
            return null;
        });
        UniversalParams p = defaults();
        p.setUnderlying(110);
        p.setPayoff(OptionPayoff.PUT);
        Pricing bs = new BlackScholesPricing();
        double price = bs.computePrice(p);
        double delta = bs.get(PricingResult.DELTA);
        double vega = bs.get(PricingResult.VEGA);
        // All three cells must match at once. Until the calculation thread catches up they hold
        // older values or NaN, and waitFor keeps polling.
        waitFor("the put's price and Greeks", () -> near(cell("BS", PricingResult.PRICE), price) &&
            near(cell("BS", PricingResult.DELTA), delta) && near(cell("BS", PricingResult.VEGA), vega));
    }

    @Test
    public void solvesTheImpliedVolatility() throws Exception {
        fx(() -> {
            select(control(params(), "Compute"), "IMPLIED_VOLATILITY");
            // The volatility is what is solved for, so the form asks for the price instead.
            assertEquals(null, control(params(), "sigma - Volatility"));
            type(control(params(), "V - Option price"), "12");
            return null;
        });
        UniversalParams p = defaults();
        p.setPrice(12);
        double volatility = new BlackScholesPricing().computeImpliedVolatility(p);
        // The price column must also give back the entered 12 once the option is priced at the
        // solved volatility.
        waitFor("the implied volatility", () -> near(cell("BS", PricingResult.IMPLIED_VOLATILITY), volatility) &&
            near(cell("BS", PricingResult.PRICE), 12));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void chartsTheResultAgainstX() throws Exception {
        // Column 0 of the strike row holds the radio button that makes the strike the chart's x
        // variable.
        fx(() -> {
            ((RadioButton) control(params(), "K - Strike", 0)).fire();
            // The range pane's spinners and combo boxes are taken in lookup order. Spinners 0 and
            // 1 set the range 80 to 120, combo 1 sets the LOG scale and combo 2 sets 10 intervals,
            // which gives 11 points.
            Parent range = (Parent) root.lookup(".chart-range-pane");
            List<Node> spinners = new ArrayList<>(range.lookupAll(".spinner"));
            List<Node> combos = new ArrayList<>(range.lookupAll(".combo-box"));
            select(combos.get(1), "LOG");
            ((Spinner<Double>) spinners.get(0)).getValueFactory().setValue(80.0);
            ((Spinner<Double>) spinners.get(1)).getValueFactory().setValue(120.0);
            select(combos.get(2), "10");
            TableView<ResultRow> table = table();
            // Selecting the delta row makes the chart plot delta, which the check below compares
            // point by point. The top pane's check box turns on the trend line that must then be
            // visible.
            table.getSelectionModel().select(row(table, PricingResult.DELTA));
            ((CheckBox) root.lookup(".chart-top-pane .check-box")).setSelected(true);
            return null;
        });
        // Ten intervals spaced evenly on the log scale, so the middle point is sqrt(80 * 120).
        waitFor("the delta against the strike", () -> {
            // The points are copied and sorted by x, so the test does not rely on the series
            // order.
            List<XYChart.Data<Double, Double>> points = new ArrayList<>(series("BS").getData());
            points.sort((a, b) -> Double.compare(a.getXValue(), b.getXValue()));
            // With 10 log-even intervals, point 5 is exp((ln 80 + ln 120) / 2), about 97.98. The
            // end points must be exactly 80 and 120.
            if (points.size() != 11 || points.get(0).getXValue() != 80 || points.get(10).getXValue() != 120 ||
                !near(points.get(5).getXValue(), Math.sqrt(80 * 120)))
                return false;
            for (XYChart.Data<Double, Double> point : points) {
                UniversalParams p = defaults();
                p.setStrike(point.getXValue());
                Pricing bs = new BlackScholesPricing();
                bs.computePrice(p);
                // Each y must equal the Black-Scholes delta at that point's strike, with the other
                // values at their defaults.
                if (!near(point.getYValue(), bs.get(PricingResult.DELTA)))
                    return false;
            }
            Node trendLine = root.lookup(".chart-trend-line");
            return trendLine != null && trendLine.isVisible();
        });

        // A click on the chart moves the cursor, and with it the strike, to the value under it.
        fx(() -> {
            MarkedChart chart = (MarkedChart) root.lookup(".chart");
            Node background = chart.getChartBackground();
            // The scene point above 110 on the x axis, 10 pixels down inside the plot background,
            // is where the press lands.
            Point2D at = background.localToScene(chart.getXAxis().getDisplayPosition(110.0), 10);
            // A press of the primary button with the button flagged as down and screen coordinates
            // 0, fired straight at the background node.
            background.fireEvent(new MouseEvent(MouseEvent.MOUSE_PRESSED, at.getX(), at.getY(), 0, 0,
                MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, false, null));
            return null;
        });
        UniversalParams p = defaults();
        p.setStrike(110);
        Pricing bs = new BlackScholesPricing();
        double price = bs.computePrice(p);
        // The strike spinner must read 110.0, and the table must already show the price for that
        // strike.
        waitFor("the price at the clicked strike", () ->
            ((Spinner<?>) control(params(), "K - Strike")).getValue().equals(110.0) &&
            near(cell("BS", PricingResult.PRICE), price));
    }

    /**
     * Uses a standalone axis, so no window controls are involved. The label must read 0.825 rather
     * than show the floating-point error of the computed step.
     */
    @Test
    public void labelsAxisTicksWithTheirDecimals() throws Exception {
        // Four labels fit, so the ticks are 0.025 apart; each step computes as 0.025000000000000022.
        String label = fx(() -> {
            VarAxis axis = new VarAxis();
            axis.setSide(Side.LEFT);
            axis.setRange(axis.autoRange(0.8, 0.875, 1000, 250), false);
            return axis.getTickMarkLabel(0.825);
        });
        assertEquals("0.825", label);
    }

    @Test
    public void keepsParamsRowsApartWhenARowIsReplaced() throws Exception {
        // The nested composite starts at the row that is replaced; a row added afterwards goes
        // below the last row.
        List<Integer> rows = fx(() -> {
            List<Label> labels = new ArrayList<>();
            for (String name : Arrays.asList("a", "x", "y", "b", "z", "c"))
                labels.add(new Label(name));
            // After the nested composite is added, the rows are a 0, x 1, y 2 and b 3.
            ParamsGrid grid = new ParamsGrid();
            ParamsGrid.RowSet x = new ControlsRow<>(labels.get(1));
            grid.addRowSet(new ParamsGrid.Composite(new ControlsRow<>(labels.get(0)),
                new ParamsGrid.Composite(x, new ControlsRow<>(labels.get(2))), new ControlsRow<>(labels.get(3))));
            // Destroying x hands back its place, and z is inserted there, at row 1.
            x.destroy().insert(new ControlsRow<>(labels.get(4)));
            grid.addRowSet(new ControlsRow<>(labels.get(5)));
            List<Integer> r = new ArrayList<>();
            for (Label label : labels)
                r.add(grid.getChildren().contains(label) ? GridPane.getRowIndex(label) : null);
            return r;
        });
        // a, x (gone), y, b, z (in x's place), c
        assertEquals(Arrays.asList(0, null, 2, 3, 1, 4), rows);
    }

    @Test
    public void comparesChosenPricings() throws Exception {
        // An American put, priced by pricings whose properties are edited; the batch pricing uses
        // the default pricing of the params, Bjerksund-Stensland with its combined boundary.
        fx(() -> {
            // Expanding a pricing's pane enables that pricing. Its property form is the pane's
            // content, so its controls are looked up there.
            select(control(params(), "Exercise style"), "AMERICAN");
            select(control(params(), "Payoff"), "PUT");
            TitledPane bjs = pricing("Bjerksund-Stensland");
            TitledPane tree = pricing("Binomial tree");
            TitledPane batch = pricing("Batch pricing");
            bjs.setExpanded(true);
            tree.setExpanded(true);
            batch.setExpanded(true);
            select(control(bjs, "Exercise boundary"), "ONE_BOUNDARY");
            select(control(tree, "Tree"), "COX_ROSS_RUBINSTEIN_TREE");
            type(control(tree, "Number of time steps"), "200");
            select(control(batch, "Algorithm"), "DEFAULT");
            return null;
        });
        UniversalParams american = defaults();
        american.setStyle(OptionStyle.AMERICAN);
        american.setPayoff(OptionPayoff.PUT);
        BjerksundStenslandPricing oneBoundary = new BjerksundStenslandPricing();
        oneBoundary.setVariant(BjerksundStenslandPricing.Variant.ONE_BOUNDARY);
        double bjsPrice = oneBoundary.computePrice(american);
        BinomialTreePricing crr = new BinomialTreePricing();
        crr.setVariant(BinomialTreePricing.Variant.COX_ROSS_RUBINSTEIN_TREE);
        crr.setNSteps(200);
        double treePrice = crr.computePrice(american);
        // The BATCH column must match the default Bjerksund-Stensland, not the one-boundary
        // variant set in the BJS pane. The assertion below makes sure the two prices differ, so a
        // wrong choice would show.
        double batchPrice = new BjerksundStenslandPricing().computePrice(american);
        assertFalse(near(bjsPrice, batchPrice));
        // BJS, BT and BATCH are the table's column headers for the three pricings.
        waitFor("the American prices", () -> near(cell("BJS", PricingResult.PRICE), bjsPrice) &&
            near(cell("BT", PricingResult.PRICE), treePrice) && near(cell("BATCH", PricingResult.PRICE), batchPrice));

        // A down-and-out call with a cash rebate: MRR pays it at expiration, UBS when the barrier is
        // hit, and the first difference pricing shows MRR - UBS.
        fx(() -> {
            select(control(params(), "Exercise style"), "EUROPEAN");
            select(control(params(), "Payoff"), "CALL");
            // BARRIER adds the barrier rows. The reference below takes their defaults as
            // down-and-out at 90 and sets only the rebate typed here.
            select(control(params(), "Option kind"), "BARRIER");
            type(control(params(), "R - Cash rebate"), "5");
            // The MRR pane's rebate check box makes MRR pay the rebate at expiration, like
            // atExpiry below.
            TitledPane mrr = pricing("Merton/Reiner-Rubinstein barrier");
            TitledPane diff = pricing("Difference between two pricing formulas (#1)");
            mrr.setExpanded(true);
            pricing("Universal Black-Scholes").setExpanded(true);
            diff.setExpanded(true);
            ((CheckBox) control(mrr, "Rebate at expiration")).setSelected(true);
            select(control(diff, "Type"), "SIMPLE");
            select(control(diff, "APricing"), "MRR");
            select(control(diff, "BPricing"), "UBS");
            // Collapsing the Black-Scholes pane disables it, so its column must vanish from the
            // table.
            pricing("Black-Scholes").setExpanded(false);
            return null;
        });
        UniversalParams p = defaults();
        VanillaBarrierOptionParams barrier = new VanillaBarrierOptionParams();
        barrier.setBase(p.getOption());
        barrier.setBarrierType(BarrierType.DOWN_OUT);
        barrier.setBarrier(90);
        barrier.setCashRebate(5);
        p.setOption(barrier);
        MertonReinerRubinsteinBarrierPricing atExpiry = new MertonReinerRubinsteinBarrierPricing();
        atExpiry.setRebateAtExpiry(true);
        double mrrPrice = atExpiry.computePrice(p);
        double ubsPrice = new BlackScholesUniversalPricing().computePrice(p);
        // The rebate timing must change the price, or the difference check below could pass on a
        // zero.
        assertFalse(near(mrrPrice, ubsPrice));
        waitFor("the difference of the chosen pricings", () -> near(cell("MRR", PricingResult.PRICE), mrrPrice) &&
            near(cell("UBS", PricingResult.PRICE), ubsPrice) &&
            near(cell("Diff1", PricingResult.PRICE), mrrPrice - ubsPrice) && column("BS") == null);

        // A pricing that is disabled leaves the table but still serves the difference.
        fx(() -> {
            // MRR is disabled and the rebate lowered to 4 in one step, so the new difference can
            // only appear if MRR is still computed for Diff1.
            pricing("Merton/Reiner-Rubinstein barrier").setExpanded(false);
            type(control(params(), "R - Cash rebate"), "4");
            return null;
        });
        // The same barrier object is already inside p, so changing its rebate updates both
        // reference pricings.
        barrier.setCashRebate(4);
        double diff = atExpiry.computePrice(p) - new BlackScholesUniversalPricing().computePrice(p);
        waitFor("the difference with MRR disabled", () -> column("MRR") == null &&
            near(cell("Diff1", PricingResult.PRICE), diff));
    }

    @Test
    public void showsDisplayUnits() throws Exception {
        Pricing bs = new BlackScholesPricing();
        bs.computePrice(defaults());
        double theta = bs.get(PricingResult.THETA);
        // Theta is converted from its natural unit to its display unit, which the table must show
        // under DISPLAY.
        double thetaPerDay = PricingResult.THETA.unit().convert(theta, PricingResult.THETA.unit().displayUnit());
        fx(() -> {
            select(control(params(), "Units"), "DISPLAY");
            return null;
        });
        // In DISPLAY, the volatility 0.2 shows as 20 in both the table and the sigma spinner. The
        // unit label in column 3 then reads %/Y.
        waitFor("volatilities in percent and theta per day", () -> near(cell("BS", PricingResult.IMPLIED_VOLATILITY), 20) &&
            near(cell("BS", PricingResult.THETA), thetaPerDay) &&
            ((Spinner<?>) control(params(), "sigma - Volatility")).getEditor().getText().equals("20") &&
            ((Label) control(params(), "sigma - Volatility", 3)).getText().equals("%/Y"));
        // Rows made while the units are DISPLAY show them too.
        fx(() -> {
            select(control(params(), "Dividend schedule"), "SINGLE");
            // The row added by the SINGLE schedule already shows its time in days, without any
            // further unit switch.
            assertEquals("91.25", ((Spinner<?>) control(params(), "t1 - Dividend time")).getEditor().getText());
            assertEquals("D", ((Label) control(params(), "t1 - Dividend time", 3)).getText());
            return null;
        });

        fx(() -> {
            select(control(params(), "Units"), "NATURAL");
            return null;
        });
        // Back in NATURAL, the same cells return to 0.2 and to theta in its natural unit, and the
        // unit label returns to 1/Y.
        waitFor("natural units", () -> near(cell("BS", PricingResult.IMPLIED_VOLATILITY), 0.2) &&
            near(cell("BS", PricingResult.THETA), theta) &&
            ((Label) control(params(), "sigma - Volatility", 3)).getText().equals("1/Y"));
    }

    // --- The window's parts, found as a user finds them: by their labels ---

    /**
     * The params the window starts with: the defaults of its form.
     */
    private static UniversalParams defaults() {
        // Every reference pricing starts from these values, so they must stay equal to the form's
        // defaults.
        UniversalParams p = new UniversalParams();
        p.setUnderlying(100);
        p.setVolatility(0.2);
        p.setInterestRate(0.05);
        p.setDividendYield(0.02);
        p.setPayoff(OptionPayoff.CALL);
        p.setStrike(100);
        p.setExpiration(0.5);
        return p;
    }

    private Parent params() {
        // Pricing property forms also carry the params-pane class. The extra pricing-param-pane
        // class tells them apart from the main form.
        for (Node n : root.lookupAll(".params-pane"))
            if (!n.getStyleClass().contains("pricing-param-pane"))
                return (Parent) n;
        throw new AssertionError("no params pane");
    }

    /**
     * Found by the description shown as the pane's title.
     */
    private TitledPane pricing(String description) {
        for (Node n : root.lookupAll(".titled-pane"))
            if (((TitledPane) n).getText().equals(description))
                return (TitledPane) n;
        throw new AssertionError("no pricing " + description);
    }

    private static Node control(TitledPane pricing, String label) {
        // Column 2 of a form row holds its control.
        return control((Parent) pricing.getContent(), label, 2);
    }

    private static Node control(Parent form, String label) {
        return control(form, label, 2);
    }

    /**
     * The node in the given column of the form row with the label, null when there is no such row.
     */
    private static Node control(Parent form, String label, int column) {
        // Finds the label first, then any child in the same grid row and the given column. In
        // these tests, column 0 holds the chart radio button, column 2 the control and column 3
        // the unit label. Returning null lets a test check that a row is absent.
        for (Node n : form.getChildrenUnmodifiable())
            if (n instanceof Label && label.equals(((Label) n).getText()))
                for (Node c : form.getChildrenUnmodifiable())
                    if (GridPane.getRowIndex(c).equals(GridPane.getRowIndex(n)) && GridPane.getColumnIndex(c) == column)
                        return c;
        return null;
    }

    @SuppressWarnings("unchecked")
    private static void select(Node combo, String item) {
        // Items are matched by the text the combo box's converter shows, so enum values and other
        // items are chosen by their shown names.
        ComboBox<Object> c = (ComboBox<Object>) combo;
        for (Object o : c.getItems())
            if (item.equals(c.getConverter().toString(o))) {
                c.setValue(o);
                return;
            }
        fail("no " + item + " in " + c.getItems());
    }

    /**
     * Types the text into the spinner's editor, which takes it when the key is released.
     */
    private static void type(Node spinner, String text) {
        ((Spinner<?>) spinner).getEditor().setText(text);
        ((Spinner<?>) spinner).getEditor().fireEvent(
            new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.DIGIT0, false, false, false, false));
    }

    @SuppressWarnings("unchecked")
    private TableView<ResultRow> table() {
        return (TableView<ResultRow>) root.lookup(".resultsTable");
    }

    /**
     * The index of the table row for the result, so the tests do not rely on the row order.
     */
    private static int row(TableView<ResultRow> table, PricingResult result) {
        for (int i = 0; i < table.getItems().size(); i++)
            if (table.getItems().get(i).result == result)
                return i;
        throw new AssertionError("no row " + result);
    }

    /**
     * Finds a column by its header text. null means the pricing has no column, which tests use to
     * check that a disabled pricing has left the table.
     */
    private TableColumn<ResultRow, ?> column(String pricing) {
        for (TableColumn<ResultRow, ?> column : table().getColumns())
            if (column.getText().equals(pricing))
                return column;
        return null;
    }

    /**
     * The value the table shows for the result in the pricing's column, in the chosen units.
     */
    private double cell(String pricing, PricingResult result) {
        TableColumn<ResultRow, ?> column = column(pricing);
        // NaN for a missing column makes every near comparison false, so waitFor keeps polling
        // instead of failing at once.
        return column == null ? Double.NaN : (Double) column.getCellObservableValue(row(table(), result)).getValue();
    }

    @SuppressWarnings("unchecked")
    private XYChart.Series<Double, Double> series(String pricing) {
        for (XYChart.Series<Double, Double> series : ((MarkedChart) root.lookup(".chart")).getData())
            if (series.getName().equals(pricing))
                return series;
        throw new AssertionError("no series " + pricing);
    }

    private static boolean near(double actual, double expected) {
        // The tolerance is an absolute 1e-9 for expected values up to 1 in size and relative above
        // that: for 12, the allowed gap is 1.2e-8.
        return Math.abs(actual - expected) <= 1e-9 * Math.max(1, Math.abs(expected));
    }

    // --- The FX thread ---

    private static <T> T fx(Callable<T> call) throws Exception {
        // An exception or assertion failure thrown by call comes back from get wrapped in an
        // ExecutionException and fails the test thread. A call that does not finish within
        // TIMEOUT_MS ends in a TimeoutException.
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Waits until the condition, read on the FX thread, holds; fails after TIMEOUT_MS.
     */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Each round runs the condition on the FX thread through fx, 20 ms apart. The deadline is
        // checked only after a false result, and the first true result ends the wait.
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!fx(condition)) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }
}
