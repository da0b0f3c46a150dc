/*
 * Computes prices or implied volatilities for a batch of options, in the caller's thread or split
 * across a ForkJoinPool. A caller sets the batch size, the results wanted and each option, then
 * calls computeBatch and reads values with getResult. setNOptions and setResults both discard
 * earlier results, and a completed computeBatch clears the set-marks, so every option must be set
 * again before the next batch. Results go into one flat array with a row per option and a column
 * per requested result.
 */
package com.fenvetro.options.batch.impl;

import com.fenvetro.options.batch.BatchCalculator;
import com.fenvetro.options.pricing.Pricing;
import com.fenvetro.options.pricing.PricingParams;
import com.fenvetro.options.pricing.PricingResult;
import com.fenvetro.options.pricing.PricingResultEnum;
import com.fenvetro.options.pricing.PricingType;
import com.fenvetro.options.pricing.VanillaParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.RecursiveAction;

class BatchCalculatorImpl extends BatchCalculator {
    /**
     * Lower bound on the initial capacity of the set-marks, the parameter list and the values
     * array.
     */
    private static final int MIN_N = 100;

    private boolean closed;

    /**
     * One bit per option set since the last batch; computeSequential throws for any option whose
     * bit is clear.
     */
    private BitSet wasSet = new BitSet(MIN_N);
    private final ArrayList<PricingParams> paramsList = new ArrayList<>(MIN_N);

    /**
     * Chosen in setResults: when IMPLIED_VOLATILITY is requested each option runs an
     * implied-volatility computation, otherwise a price computation.
     */
    private boolean computeIV;
    private PricingResult[] results;
    private double[] values;
    private int nOptions;
    private boolean computed;

    private ForkJoinPool pool;
    private boolean isPoolInitialized;
    private int parallelism;
    private PricingType pricingType;

    @Override
    public void setParallelism(int parallelism) {
        if (parallelism < 0)
            throw new IllegalArgumentException("negative parallelism level");
        // Clearing the flag makes the next parallel computeBatch shut down the old pool and build
        // one for the new level.
        isPoolInitialized = false;
        this.parallelism = parallelism;
    }

    @Override
    public void close() {
        // Shutting down the common pool has no effect, so a calculator using parallelism 0 leaves
        // that pool running.
        if (pool != null)
            pool.shutdown();
        closed = true;
    }

    @Override
    public void setNOptions(int nOptions) {
        checkNotClosed();
        // Grows by at least half: a BitSet of size 128 asked for 150 options is replaced by one of
        // max(192, 150) = 192 bits.
        if (wasSet.size() < nOptions)
            wasSet = new BitSet(Math.max(wasSet.size() * 3 / 2, nOptions));
        wasSet.clear();
        paramsList.ensureCapacity(nOptions);
        this.nOptions = nOptions;
        reallocValues();
    }

    @Override
    public Set<PricingResult> supportsResults() {
        return new HashSet<>(Arrays.asList(PricingResultEnum.values()));
    }

    @Override
    public void setResults(PricingResult... results) {
        checkNotClosed();
        checkRequestedResults(results);
        computeIV = Arrays.asList(results).contains(PricingResult.IMPLIED_VOLATILITY);
        this.results = Arrays.copyOf(results, results.length);
        reallocValues();
    }

    @Override
    public void setOption(int i, PricingParams params) {
        checkNotClosed();
        // The index is checked against the batch size, not the list size; the list is padded with
        // nulls up to i.
        if (i < 0 || i >= nOptions)
            throw new IndexOutOfBoundsException();
        wasSet.set(i);
        while (paramsList.size() <= i)
            paramsList.add(null);
        // params are copied into a reused holder
        PricingParams holder = paramsList.get(i);
        // A holder is created once per slot and reused by later batches.
        if (holder == null)
            paramsList.set(i, holder = new VanillaParams());
        holder.setParams(params);
    }

    @Override
    public void setPricingType(PricingType pricingType) {
        this.pricingType = pricingType;
    }

    /**
     * Halves a range until it is shorter than THRESHOLD: 400 options become two 200s, then four
     * 100s, each computed sequentially.
     */
    private class ComputeBatchAction extends RecursiveAction {
        private static final int THRESHOLD = 150;

        private int offset;
        private int length;

        private ComputeBatchAction(int offset, int length) {
            this.offset = offset;
            this.length = length;
        }

        @Override
        protected void compute() {
            if (length < THRESHOLD) {
                computeSequential(offset, length);
                return;
            }
            int split = length / 2;
            invokeAll(
                new ComputeBatchAction(offset, split),
                new ComputeBatchAction(offset + split, length - split));
        }
    }

    private void computeSequential(int offset, int length) {
        int nResults = results.length;
        // Each chunk keeps its own pricings, one per type, so tasks running in parallel never
        // share a Pricing while options of the same type within a chunk reuse one.
        Map<PricingType, Pricing> pricingsMap = new HashMap<>();
        for (int i = offset; i < offset + length; i++) {
            if (!wasSet.get(i))
                throw new IllegalStateException("Option " + i + " was not set");
            PricingParams p = paramsList.get(i);
            // A type set through setPricingType overrides each option's default.
            PricingType pricingType = this.pricingType == null ? p.defaultPricingType() : this.pricingType;
            Pricing pricing = pricingsMap.computeIfAbsent(pricingType, t -> pricingType.createPricing());
            if (computeIV)
                pricing.computeImpliedVolatility(p);
            else
                pricing.computePrice(p);
            for (int j = 0; j < nResults; j++)
                values[i * nResults + j] = pricing.get(results[j]);
        }
    }

    @Override
    public void computeBatch() {
        checkNotClosed();
        if (results == null)
            throw new IllegalStateException("setResults was not invoked");
        // Parallelism 1 runs in the caller's thread without a pool; 0 uses the common pool and any
        // other level a dedicated pool.
        if (parallelism == 1) {
            computeSequential(0, nOptions);
        } else {
            initPool();
            pool.invoke(new ComputeBatchAction(0, nOptions));
        }
        // Reached only when every option was computed; on an exception the marks stay and computed
        // remains false.
        wasSet.clear();
        computed = true;
    }

    @Override
    public double getResult(int i, int j) {
        checkNotClosed();
        if (!computed)
            throw new IllegalStateException("computeBatch was not invoked");
        // Reads the same row-major slot that computeSequential wrote.
        return values[i * results.length + j];
    }

    private void checkNotClosed() {
        if (closed)
            throw new IllegalStateException("closed");
    }

    private void reallocValues() {
        // Any change of batch size or result list invalidates earlier values.
        computed = false;
        if (results == null)
            return;
        int n = nOptions * results.length;
        // Grows by half with a floor of MIN_N: no array yet and 1 option with 5 results gives
        // max(100, max(0, 5)) = 100 slots.
        if (values == null || values.length < n)
            values = new double[Math.max(MIN_N, Math.max(values == null ? 0 : values.length * 3 / 2, n))];
    }

    private void initPool() {
        if (isPoolInitialized)
            return;
        if (pool != null)
            pool.shutdown();
        pool = parallelism == 0 ? ForkJoinPool.commonPool() : new ForkJoinPool(parallelism);
        isPoolInitialized = true;
    }
}
