/*
 * Describes what a caller needs from a batch calculator: the results, process models, option
 * styles and payoffs it must handle, plus open-ended properties. BatchCalculator.create passes an
 * instance to each loaded BatchCalculatorAlgorithm's supports method to pick an implementation. A
 * fresh instance asks for log-normal European calls and puts and for no results, and callers
 * adjust it through the getters or replace whole sets through the setters.
 */
package com.fenvetro.options.batch;

import com.fenvetro.options.pricing.OptionPayoff;
import com.fenvetro.options.pricing.OptionStyle;
import com.fenvetro.options.pricing.PricingResult;
import com.fenvetro.options.pricing.ProcessModel;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Batch calculator capabilities.
 */
public class BatchCalculatorCapabilities {
    /**
     * Starts empty, so a default instance requests no result until one is added, as
     * BatchPricingImpl.isApplicable adds PRICE.
     */
    private Set<PricingResult> results = new HashSet<>();
    private Set<ProcessModel> models = new HashSet<>();
    private Set<OptionStyle> styles = new HashSet<>();
    private Set<OptionPayoff> payoffs = new HashSet<>();
    /**
     * Free-form settings for algorithms to inspect; empty unless a caller fills or replaces them.
     */
    private Properties props = new Properties();

    /**
     * The defaults cover one model and one style, with both payoffs.
     */
    public BatchCalculatorCapabilities() {
        models.add(ProcessModel.LOG_NORMAL);
        styles.add(OptionStyle.EUROPEAN);
        payoffs.add(OptionPayoff.CALL);
        payoffs.add(OptionPayoff.PUT);
    }

    public Set<PricingResult> getResults() {
        return results;
    }

    /**
     * Setters keep the given set itself, not a copy. After BatchPricingImpl passes immutable
     * singletons to setModels, setStyles and setPayoffs, adding through those getters throws
     * UnsupportedOperationException.
     */
    public void setResults(Set<PricingResult> results) {
        this.results = results;
    }

    public Set<ProcessModel> getModels() {
        return models;
    }

    public void setModels(Set<ProcessModel> models) {
        this.models = models;
    }

    public Set<OptionStyle> getStyles() {
        return styles;
    }

    public void setStyles(Set<OptionStyle> styles) {
        this.styles = styles;
    }

    public Set<OptionPayoff> getPayoffs() {
        return payoffs;
    }

    public void setPayoffs(Set<OptionPayoff> payoffs) {
        this.payoffs = payoffs;
    }

    public Properties getProps() {
        return props;
    }

    public void setProps(Properties props) {
        this.props = props;
    }
}
