package com.fenvetro.options.batch.impl;

import com.fenvetro.options.batch.BatchCalculatorAlgorithm;
import com.fenvetro.options.pricing.PricingType;
import com.fenvetro.options.util.CaseClassFactory;

/**
 * Factory of case classes defined in this package.
 */
public class BatchCaseClassFactory implements CaseClassFactory {
    /**
     * Returns this package's built-in instances of PricingType and BatchCalculatorAlgorithm, and
     * null for any other class.
     */
    public Object[] getInstances(Class<?> cls) {
        if (cls == PricingType.class)
            return BatchPricingType.values();
        if (cls == BatchCalculatorAlgorithm.class)
            return BatchCalculatorAlgorithmEnum.values();
        return null;
    }
}
