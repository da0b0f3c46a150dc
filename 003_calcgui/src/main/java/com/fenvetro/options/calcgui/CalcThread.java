/*
 * Runs pricing calculations on a background daemon thread: the FX side queues property writes and
 * schedules runs under this object's monitor, and run() waits for a scheduled request, takes a
 * sorted snapshot of the pricings, then recomputes results, the chart or both. UI changes are not
 * applied from this thread; each is queued as a Runnable in batch, and flushBatch hands the batch
 * to Platform.runLater together with frozen progress values. A second daemon thread flushes that
 * batch about every 100 ms during a run, so long runs show partial results, and doCalc flushes
 * once more at its end.
 */
package com.fenvetro.options.calcgui;

import com.fenvetro.options.pricing.PricingParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.StringProperty;

class CalcThread extends Thread {
    // buffer results updates for 0.1 seconds
    private static final long FLUSH_BATCH_MS = 100;

    /**
     * Request of the run in progress; scheduleCalc(changes) reuses it when a property change
     * arrives with no pending request.
     */
    private CalcRequest request;
    /**
     * Snapshot of pricingsMap taken in waitCalc and read without locking during doCalc, so
     * additions or removals only affect the next run.
     */
    private PricingInstance[] pricings;
    /**
     * Change kinds gathered since the last run; waitCalc swaps in an empty set so changes arriving
     * during a run start a fresh set.
     */
    private EnumSet<CalcChange> changes = EnumSet.noneOf(CalcChange.class);
    /**
     * Pending request; null means nothing to run, and waitCalc blocks until it becomes non-null.
     */
    private CalcRequest scheduledRequest;
    /**
     * Copy-on-write, so rows added from another thread while doCalc iterates don't disturb that
     * iteration.
     */
    private final List<ResultRow> results = new CopyOnWriteArrayList<>();
    /**
     * Keyed by instance id, so adding the same id twice keeps one entry.
     */
    private final Map<Integer, PricingInstance> pricingsMap = new HashMap<>();
    /**
     * Property writes queued by updatePricingProp and applied, under this object's lock, at the
     * start of the next doCalc.
     */
    private final List<UpdateRequest> updates = new ArrayList<>();

    /**
     * UI actions waiting to run on the FX thread; the synchronized list locks on itself, so adds
     * also wait while flushBatch copies and clears it.
     */
    private final List<Runnable> batch = Collections.synchronizedList(new ArrayList<>());
    /**
     * Start of the current run; the flush thread only flushes once 100 ms have passed since it.
     */
    private volatile long startTime;

    /**
     * Progress counters written by the calc thread and read by flushBatch, which may run on the
     * flush thread.
     */
    private volatile int resultsComputed;
    private volatile int resultsTotal;

    private volatile int chartPointsComputed;
    private volatile int chartPointsTotal;

    private DoubleProperty resultsProgress = new SimpleDoubleProperty(0);
    private DoubleProperty chartProgress = new SimpleDoubleProperty(0);

    private final FlushThread flushThread = new FlushThread();

    public CalcThread() {
        super("CalcThread");
        setDaemon(true);
    }

    public DoubleProperty resultsProgressProperty() {
        return resultsProgress;
    }

    public DoubleProperty chartProgressProperty() {
        return chartProgress;
    }

    public void addResult(ResultRow result) {
        results.add(result);
    }

    /**
     * Dependencies are added too, and a full recalculation of both PARAMS and CHART is scheduled.
     */
    public synchronized void addPricing(PricingInstance instance) {
        addPricingImpl(instance);
        // add pricing --> changes everything
        scheduleCalc(EnumSet.allOf(CalcChange.class));
    }

    public synchronized boolean hasPricing(PricingInstance instance) {
        return pricingsMap.containsKey(instance.id);
    }

    /**
     * Recurses through dependsOn so every pricing this one depends on is calculated as well; an id
     * already present is overwritten, not duplicated.
     */
    private void addPricingImpl(PricingInstance instance) {
        pricingsMap.put(instance.id, instance);
        instance.dependsOn.forEach(this::addPricingImpl);
    }

    /**
     * Removes only this id; dependencies added with it stay, and no run is scheduled, so the
     * removal shows up in the next run's snapshot.
     */
    public synchronized void removePricing(PricingInstance instance) {
        pricingsMap.remove(instance.id);
    }

    /**
     * Queues the write instead of touching the pricing while the calc thread may be reading it;
     * the write is applied at the start of the next run.
     */
    public synchronized void updatePricingProp(EnumSet<CalcChange> changes, PricingInstance instance,
        PropertyDescriptor propertyDescriptor, Object val)
    {
        updates.add(new UpdateRequest(instance, propertyDescriptor, val));
        scheduleCalc(changes);
    }

    /**
     * Replaces any pending request while merging change kinds, so several quick schedules collapse
     * into one run covering all their changes.
     */
    public synchronized void scheduleCalc(EnumSet<CalcChange> changes, CalcRequest request) {
        this.changes.addAll(changes);
        this.scheduledRequest = request;
        notifyAll();
    }

    /**
     * With no pending request the current request is queued again; before the first run that is
     * null, so only the change kinds are recorded and waitCalc keeps waiting.
     */
    private synchronized void scheduleCalc(EnumSet<CalcChange> changes) {
        if (scheduledRequest == null)
            scheduleCalc(changes, request); // request changes w/o pending request
        else
            this.changes.addAll(changes); // adjust in place
    }

    /**
     * Takes the pending request and change set in one locked step, so a schedule arriving during a
     * run leads to the next run instead of being lost.
     */
    private synchronized EnumSet<CalcChange> waitCalc() throws InterruptedException {
        while (scheduledRequest == null)
            wait();
        request = scheduledRequest;
        scheduledRequest = null;
        EnumSet<CalcChange> doChanges = this.changes;
        this.changes = EnumSet.noneOf(CalcChange.class);
        pricings = pricingsMap.values().toArray(new PricingInstance[pricingsMap.size()]);
        // Sorted by PricingInstance's natural order, so each run computes the pricings in a fixed
        // order.
        Arrays.sort(pricings);
        return doChanges;
    }

    private void doCalc(EnumSet<CalcChange> changes) {
        // Pending property writes go in before computing, so this run sees them. The FX thread
        // adds writes under the lock, so they are taken under it too.
        synchronized (this) {
            updates.forEach(UpdateRequest::doUpdate);
            updates.clear();
        }
        // Runs before the log line and before computing, and request.params is the input for every
        // compute, so the cleared field also reaches each pricing.
        cleanParamsForToString();
        System.out.printf("Calculating %d pricings for %s %s(%s) %s - ", pricings.length,
            request.params, request.compute, request.xVariable, changes);
        if (pricings.length == 0) {
            System.out.println("nothing to do");
            // there is nothing to compute
            return;
        }
        // Measured only for the timing printed at the end.
        long time = System.currentTimeMillis();
        // buffering updates to aggregate calc results
        startTime = time;
        // Wakes the flush thread so its 100 ms wait restarts from this run's start; its first
        // flush then comes about 100 ms in.
        LockSupport.unpark(flushThread);
        if (changes.contains(CalcChange.PARAMS)) {
            // compute results
            resultsComputed = 0;
            // One step per pricing compute plus one per result row per pricing; e.g. 3 rows and 2
            // pricings give (3+1)*2 = 8.
            resultsTotal = (results.size() + 1) * pricings.length;
            for (PricingInstance instance : pricings) {
                compute(instance, request.params.copy());
                resultsComputed++;
            }
            // update result fields
            for (ResultRow result : results) {
                for (PricingInstance instance : pricings) {
                    // Reads the value just computed; val is captured before queuing so the FX
                    // thread sets the value from this run.
                    double val = instance.pricing.get(result.result);
                    resultsComputed++;
                    batch.add(() -> result.value(instance.id).set(val));
                }
            }
            // update pricing fields
            for (PricingInstance instance : pricings) {
                for (PropertyDescriptor propertyDescriptor : instance.propertyDescriptors.values()) {
                    // Only descriptors with a displayed string property are formatted; the others
                    // are skipped.
                    StringProperty prop = instance.properties.get(propertyDescriptor.name());
                    if (prop != null) {
                        String s = PropUtil.format(propertyDescriptor.readProp(instance.pricing));
                        batch.add(() -> prop.set(s));
                    }
                }
            }
        }
        if (changes.contains(CalcChange.CHART)) {
            // compute chart
            chartPointsComputed = 0;
            // The two end points add one step beyond nChartPoints; with nChartPoints = 100, levels
            // 1 and 2 add 9 + 90 points for 101 in all.
            chartPointsTotal = request.nChartPoints + 1;
            batch.add(this::clearSeries);
            // compute ends eagerly to show initial range
            computePoint(request.minX);
            computePoint(request.maxX);
            // now add intermediate levels
            int maxLevel = maxLevel();
            for (int level = 1; level <= maxLevel; level++)
                computeChartReq(request.minX, request.maxX, 1, level);
        }
        time = System.currentTimeMillis() - time;
        System.out.println(time + "ms");
        // Final flush so the last queued updates reach the UI without waiting for the flush
        // thread.
        flushBatch();
    }

    private void cleanParamsForToString() {
        // clean parameter fields to simplify pricing toString for calculation
        switch (request.compute) {
            case PRICE:
                // NaN -> blank field in toString
                request.params.setPrice(Double.NaN);
                break;
            case IMPLIED_VOLATILITY:
                if (request.params.hasVolatility())
                    // NaN -> blank field in toString
                    request.params.setVolatility(Double.NaN);
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    private void compute(PricingInstance instance, PricingParams params) {
        switch (request.compute) {
            case PRICE:
                instance.pricing.computePrice(params);
                break;
            case IMPLIED_VOLATILITY:
                instance.pricing.computeImpliedVolatility(params);
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    private void flushBatch() {
        // lock flushing until we are done
        synchronized (batch) {
            // freeze progress variables
            double curResultsProgress = resultsComputed == 0 ? 0 : (double)resultsComputed / resultsTotal;
            double curChartProgress = chartPointsComputed == 0 ? 0 : (double)chartPointsComputed / chartPointsTotal;
            // Copied and cleared under the lock so each queued action is posted exactly once.
            Runnable[] flushBatch = batch.toArray(new Runnable[batch.size()]);
            batch.clear();
            Platform.runLater(() -> {
                for (Runnable runnable : flushBatch)
                    runnable.run();
                resultsProgress.set(curResultsProgress);
                chartProgress.set(curChartProgress);
            });
        }
    }

    /**
     * Number of decimal refinement levels, ceil(log10(nChartPoints)): 100 gives 2, 1000 gives 3,
     * and 1 gives 0, which leaves only the two end points.
     */
    private int maxLevel() {
        return (int)Math.ceil(Math.log10(request.nChartPoints));
    }

    /**
     * Splits [minX, maxX] into steps equal parts spaced evenly after scale.transform, recursing
     * until level reaches reqLevel and computing only interior points there, since each interval's
     * ends came from an earlier level. Levels below maxLevel use 10 steps; the last uses
     * nChartPoints / 10^(maxLevel-1), e.g. 100 / 10 = 10.
     */
    private void computeChartReq(double minX, double maxX, int level, int reqLevel) {
        VarAxisScale scale = request.scale;
        int maxLevel = maxLevel();
        int steps = level < maxLevel ? 10 : (int)Math.round(request.nChartPoints / Math.pow(10, maxLevel - 1));
        double prevX = minX;
        for (int i = 1; i <= steps; i++) {
            double t0 = scale.transform(minX);
            double t1 = scale.transform(maxX);
            // Trace with nChartPoints = 100: reqLevel 1 computes x at i = 1..9 of 10 across the
            // whole range; reqLevel 2 recurses into each of those 10 intervals and computes its 9
            // interior points.
            double x = scale.inverse(t0 + (t1 - t0) * i / steps);
            if (level >= reqLevel) {
                if (i < steps)
                    computePoint(x);
            } else
                computeChartReq(prevX, x, level + 1, reqLevel);
            prevX = x;
        }
    }

    private void computePoint(double x) {
        // The x value is written temporarily into request.params, and for pricing variables into
        // the pricing itself since setOnlyInParams is false, then restored in finally so later
        // points and runs start from the original value.
        double oldX = request.xVariable.readDoubleValue(request.params);
        try {
            request.xVariable.writeDoubleValue(request.params, x, false);
            for (PricingInstance instance : pricings) {
                // compute results
                compute(instance, request.params.copy());
                double y = instance.pricing.get(request.yResult);
                // NaN results are left out of the series rather than plotted.
                if (!Double.isNaN(y))
                    batch.add(() -> addSeriesData(instance, x, y));
            }
        } finally {
            // restore the original x value in the request parameters
            request.xVariable.writeDoubleValue(request.params, oldX, false);
        }
        // Counted only when the point finishes without an exception, whether or not any y was
        // plotted.
        chartPointsComputed++;
    }

    /**
     * Queued as the first chart action of a run, so the FX thread clears the old series before new
     * points arrive.
     */
    private void clearSeries() {
        assert Platform.isFxApplicationThread();
        for (PricingInstance instance : pricings)
            instance.series.getData().clear();
    }

    private void addSeriesData(PricingInstance instance, double x, double y) {
        assert Platform.isFxApplicationThread();
        instance.addSeriesData(x, y);
    }

    @Override
    public void run() {
        // Started here so the flush thread runs only alongside the calc thread.
        flushThread.start();
        try {
            while (!Thread.currentThread().isInterrupted()) {
                EnumSet<CalcChange> changes = waitCalc();
                try {
                    doCalc(changes);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        } catch (InterruptedException e) {
            // exit without error
        }
    }

    /**
     * A queued property write, kept until doCalc applies it on the calc thread.
     */
    private class UpdateRequest {
        private final PricingInstance instance;
        private final PropertyDescriptor propertyDescriptor;
        private final Object val;

        public UpdateRequest(PricingInstance instance, PropertyDescriptor propertyDescriptor, Object val) {
            this.instance = instance;
            this.propertyDescriptor = propertyDescriptor;
            this.val = val;
        }

        private void doUpdate() {
            propertyDescriptor.writeProp(instance.pricing, val);
            System.out.println("Updated property '" + propertyDescriptor.name() + "' to '" +
                PropUtil.format(val) + "' for " + instance.pricing);
        }
    }

    /**
     * Wakes every 100 ms, or when doCalc unparks it, and flushes once the current run started at
     * least 100 ms ago; between runs startTime stays old, so it keeps posting whatever is queued
     * along with the last progress values.
     */
    private class FlushThread extends Thread {
        public FlushThread() {
            super("Flush");
            setDaemon(true);
        }

        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(FLUSH_BATCH_MS));
                if (System.currentTimeMillis() >= startTime + FLUSH_BATCH_MS)
                    flushBatch();
            }
        }
    }
}
