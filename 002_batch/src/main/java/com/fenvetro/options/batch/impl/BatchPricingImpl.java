/*
 * Adapts a batch calculator to the single-option Pricing interface by running batches of one
 * option. Each price or implied-volatility request sets a full result list on the calculator, sets
 * option 0, computes, and records the index map matching that list, so getImpl can read any result
 * of the last batch. The calculator is created lazily from the chosen algorithm and closed when
 * the algorithm changes; clones start without one and build their own.
 */
package com.fenvetro.options.batch.impl;

import com.fenvetro.options.batch.BatchCalculator;
import com.fenvetro.options.batch.BatchCalculatorAlgorithm;
import com.fenvetro.options.batch.BatchCalculatorCapabilities;
import com.fenvetro.options.pricing.Pricing;
import com.fenvetro.options.pricing.PricingParams;
import com.fenvetro.options.pricing.PricingResult;
import com.fenvetro.options.pricing.PricingResultEnum;
import com.fenvetro.options.pricing.PricingType;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BatchPricingImpl extends Pricing {

    /**
     * Lists every PricingResultEnum value; the price set below is the same minus
     * IMPLIED_VOLATILITY, which a price computation does not produce.
     */
    private static final Set<PricingResult> COMPUTE_IMPLIED_VOLATILITY =
        Collections.unmodifiableSet(new HashSet<>(Arrays.asList(PricingResultEnum.values())));
    private static final Set<PricingResult> COMPUTE_PRICE;
    private static final PricingResult[] COMPUTE_IMPLIED_VOLATILITY_ARRAY;
    private static final PricingResult[] COMPUTE_PRICE_ARRAY;
    private static final Map<PricingResult, Integer> COMPUTE_IMPLIED_VOLATILITY_MAP;
    private static final Map<PricingResult, Integer> COMPUTE_PRICE_MAP;

    static {
        Set<PricingResult> set = new HashSet<>(COMPUTE_IMPLIED_VOLATILITY);
        set.remove(PricingResult.IMPLIED_VOLATILITY);
        COMPUTE_PRICE = Collections.unmodifiableSet(set);
        // Array order follows HashSet iteration, so the maps built from these arrays record each
        // result's actual column for getImpl to look up.
        COMPUTE_IMPLIED_VOLATILITY_ARRAY = COMPUTE_IMPLIED_VOLATILITY
            .toArray(new PricingResult[COMPUTE_IMPLIED_VOLATILITY.size()]);
        COMPUTE_PRICE_ARRAY = COMPUTE_PRICE.toArray(new PricingResult[COMPUTE_PRICE.size()]);
        COMPUTE_IMPLIED_VOLATILITY_MAP = getMap(COMPUTE_IMPLIED_VOLATILITY_ARRAY);
        COMPUTE_PRICE_MAP = getMap(COMPUTE_PRICE_ARRAY);
    }

    private static Map<PricingResult, Integer> getMap(PricingResult[] array) {
        Map<PricingResult, Integer> map = new HashMap<>();
        for (int i = 0; i < array.length; i++)
            map.put(array[i], i);
        return map;
    }

    private BatchCalculatorAlgorithm algorithm = BatchCalculatorAlgorithm.DEFAULT;
    private BatchCalculator calc;
    /**
     * Null until the first computation; it always matches the result array last passed to the
     * calculator.
     */
    private Map<PricingResult, Integer> resultMap;

    public BatchPricingImpl() {
    }

    private BatchPricingImpl(BatchPricingImpl pricing) {
        // A clone creates its own calculator, so that its computations leave the results of this
        // instance as they are.
        this.algorithm = pricing.algorithm;
    }

    public BatchCalculatorAlgorithm getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(BatchCalculatorAlgorithm algorithm) {
        if (algorithm == null)
            throw new NullPointerException();
        this.algorithm = algorithm;
        // Closing the calculator makes the next request build one from the new algorithm, and
        // rebuildFiniteDifferenceDerivatives refreshes the derivative nodes.
        invalidate();
    }

    private void invalidate() {
        if (calc != null) {
            calc.close();
            calc = null;
        }
        rebuildFiniteDifferenceDerivatives();
    }

    private void initCalc() {
        if (calc != null)
            return;
        calc = algorithm.create();
        // The batch size stays 1, and every computation here uses option 0.
        calc.setNOptions(1);
    }

    @Override
    public boolean isApplicable(PricingParams params) {
        // Asks only for PRICE, with singleton sets holding this option's own model, style and
        // payoff in place of the defaults.
        BatchCalculatorCapabilities caps = new BatchCalculatorCapabilities();
        caps.getResults().add(PricingResult.PRICE);
        caps.setModels(Collections.singleton(params.getModel()));
        caps.setStyles(Collections.singleton(params.getStyle()));
        caps.setPayoffs(Collections.singleton(params.getPayoff()));
        return algorithm.supports(caps);
    }

    @Override
    protected double computePriceImpl(PricingParams params) {
        initCalc();
        calc.setResults(COMPUTE_PRICE_ARRAY);
        calc.setOption(0, params);
        calc.computeBatch();
        resultMap = COMPUTE_PRICE_MAP;
        return getImpl(params, PricingResult.PRICE);
    }

    @Override
    protected double getImpl(PricingParams params, PricingResult result) {
        Integer index = resultMap.get(result);
        // A result outside the last computed set (the implied volatility after a price) comes from
        // the base, as with any pricing.
        return index == null ? super.getImpl(params, result) : calc.getResult(0, index);
    }

    @Override
    public Set<PricingResult> computesResults() {
        // Creates the calculator if needed, since the supported results come from it.
        initCalc();
        return calc.supportsResults();
    }

    @Override
    protected double computeImpliedVolatilityImpl(PricingParams params) {
        updateParams(params);
        initCalc();
        calc.setResults(COMPUTE_IMPLIED_VOLATILITY_ARRAY);
        calc.setOption(0, params);
        calc.computeBatch();
        resultMap = COMPUTE_IMPLIED_VOLATILITY_MAP;
        return getImpl(params, PricingResult.IMPLIED_VOLATILITY);
    }

    @Override
    public PricingType type() {
        // Matches BatchPricingType.BATCH_PRICING, whose createPricing builds this class.
        return BatchPricingType.BATCH_PRICING;
    }

    @Override
    protected Pricing cloneDerivativeNode() {
        return new BatchPricingImpl(this);
    }
}
