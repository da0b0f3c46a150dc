/*
 * Holds the built-in algorithm, which accepts every capability set and creates a
 * BatchCalculatorImpl, so BatchCalculator.create falls back to it when no loaded service matches.
 */
package com.fenvetro.options.batch.impl;

import com.fenvetro.options.batch.BatchCalculator;
import com.fenvetro.options.batch.BatchCalculatorAlgorithm;
import com.fenvetro.options.batch.BatchCalculatorCapabilities;

/**
 * Built-in batch calculator algorithms.
 */
public enum BatchCalculatorAlgorithmEnum implements BatchCalculatorAlgorithm {
    DEFAULT;

    @Override
    public boolean supports(BatchCalculatorCapabilities caps) {
        return true;
    }

    @Override
    public BatchCalculator create() {
        return new BatchCalculatorImpl();
    }
}
