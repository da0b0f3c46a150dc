package com.fenvetro.options.batch;

import com.fenvetro.options.pricing.PricingParams;
import com.fenvetro.options.pricing.PricingResult;
import com.fenvetro.options.pricing.PricingType;

import java.util.Arrays;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;

/**
 * Batch calculator calculates several prices (IV, delta) of vanilla options in one go.
 */
public abstract class BatchCalculator implements AutoCloseable {
    /**
     * Creates a batch calculator.
     */
    public static BatchCalculator create(BatchCalculatorCapabilities caps) {
        // Null capabilities are rejected up front, even though the fallback below never reads
        // them.
        if (caps == null)
            throw new NullPointerException();
        // Providers registered through ServiceLoader are tried in discovery order, and the first
        // one whose supports returns true wins.
        for (BatchCalculatorAlgorithm algo : ServiceLoader.load(BatchCalculatorAlgorithm.class)) {
            if (!algo.supports(caps))
                continue;
            return algo.create();
        }
        // When no provider is registered or none accepts the capabilities, the built-in algorithm
        // is used whatever the capabilities say.
        return BatchCalculatorAlgorithm.DEFAULT.create(); // default implementation
    }

    /**
     * Closes this batch calculator and stops all resources and threads associated with it, if any
     */
    @Override
    public abstract void close();

    /**
     * Returns a set of supported pricing results capabilities
     */
    public abstract Set<PricingResult> supportsResults();

    /**
     * Validates the argument of setResults. It rejects null entries, and at least one of PRICE or
     * IMPLIED_VOLATILITY must be present. An empty array therefore fails with
     * IllegalArgumentException, and a null array fails inside Arrays.asList.
     */
    protected void checkRequestedResults(PricingResult... requested) {
        List<PricingResult> requestedList = Arrays.asList(requested);
        if (requestedList.contains(null))
            throw new NullPointerException("null result");
        boolean price = requestedList.contains(PricingResult.PRICE);
        boolean iv = requestedList.contains(PricingResult.IMPLIED_VOLATILITY);
        if (!price && !iv)
            throw new IllegalArgumentException("Specify either IMPLIED_VOLATILITY or PRICE calculation result");
    }

    /**
     * Set the list of results to compute and return. See {@link #getResult(int, int)} and {@link #computeBatch()}.
     */
    public abstract void setResults(PricingResult... results);

    /**
     * Adjust the batch size.
     */
    public abstract void setNOptions(int nOptions);

    /**
     * Sets a specified option pricing. It is allowed to override previously set option pricing until
     * {@link #computeBatch()} is invoked.
     */
    public abstract void setOption(int i, PricingParams params);

    /**
     * Computes the batch of results set by {@link #setResults(PricingResult...)} for options set by {@link #setOption}.
     * All options must be set.
     */
    public abstract void computeBatch();

    /**
     * Returns result computed for the specified option.
     */
    public abstract double getResult(int i, int j);

    /**
     * Sets degree of parallelism to use.
     * @param parallelism the target parallelism level or 0 to use
     * {@link java.util.concurrent.ForkJoinPool#commonPool() common pool}.
     */
    public abstract void setParallelism(int parallelism);

    /**
     * Sets pricing type used for all options. If it is null, the {@link PricingParams#defaultPricingType()}
     * of each option is used.
     */
    public abstract void setPricingType(PricingType pricingType);
}
