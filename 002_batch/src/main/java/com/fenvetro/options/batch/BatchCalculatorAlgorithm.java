package com.fenvetro.options.batch;

import com.fenvetro.options.batch.impl.BatchCalculatorAlgorithmEnum;
import com.fenvetro.options.util.CaseClass;

/**
 * The algorithm for computation of several option prices in one batch.
 */
public interface BatchCalculatorAlgorithm extends CaseClass<BatchCalculatorAlgorithm> {
    /**
     * Simple batch calculator with no additional dependencies.
     */
    BatchCalculatorAlgorithm DEFAULT = BatchCalculatorAlgorithmEnum.DEFAULT;

    /**
     * Tells whether this algorithm can serve the given capabilities; BatchCalculator.create picks
     * the first one that answers true.
     */
    boolean supports(BatchCalculatorCapabilities caps);

    /**
     * The caller owns the returned calculator and has to close it.
     */
    BatchCalculator create();

    /**
     * These link the interface to the case-class machinery and name the enum that holds the
     * built-in instances.
     */
    @Override
    default Class<BatchCalculatorAlgorithm> getInterfaceClass() {
        return BatchCalculatorAlgorithm.class;
    }

    @Override
    default Class<? extends Enum<?>> getEnumClass() {
        return BatchCalculatorAlgorithmEnum.class;
    }
}
