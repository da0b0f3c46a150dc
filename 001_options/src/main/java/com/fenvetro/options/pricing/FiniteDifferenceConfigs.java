package com.fenvetro.options.pricing;

import com.fenvetro.options.util.FiniteDifference;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * An unchangeable set of finite-difference configs, one for every pricing variable.
 */
public final class FiniteDifferenceConfigs {
    /**
     * Tuned with FiniteDifferenceDerivativeConfigsOptimizer and BlackScholesFDPrecisionTest over the
     * VanillaParamsScanner grid; the scales and steps are entries of the optimizer's tables.
     */
    static final FiniteDifferenceConfigs DEFAULT;
    static {
        Map<PricingVariable, FiniteDifferenceConfig> map = new EnumMap<>(PricingVariable.class);
        map.put(PricingVariable.UNDERLYING, new FiniteDifferenceConfig(FiniteDifference.Scheme.CENTRAL, 5, 10 / 1.0, 10 / 1e5));
        map.put(PricingVariable.STRIKE, new FiniteDifferenceConfig(FiniteDifference.Scheme.CENTRAL, 5, 10 / 1.0, 10 / 1e5));
        map.put(PricingVariable.EXPIRATION, new FiniteDifferenceConfig(FiniteDifference.Scheme.CENTRAL, 7, 10 / 1e3, 20 / 1e3));
        map.put(PricingVariable.VOLATILITY, new FiniteDifferenceConfig(FiniteDifference.Scheme.CENTRAL, 9, 10 / 1e3, 20 / 1e3));
        map.put(PricingVariable.INTEREST_RATE, new FiniteDifferenceConfig(FiniteDifference.Scheme.CENTRAL, 5, 10 / 10.0, 10 / 1e5));
        map.put(PricingVariable.DIVIDEND_YIELD, new FiniteDifferenceConfig(FiniteDifference.Scheme.CENTRAL, 5, 10 / 10.0, 10 / 1e5));
        DEFAULT = new FiniteDifferenceConfigs(map);
    }

    private final Map<PricingVariable, FiniteDifferenceConfig> configs;

    private FiniteDifferenceConfigs(Map<PricingVariable, FiniteDifferenceConfig> configs) {
        this.configs = Collections.unmodifiableMap(configs);
    }

    public FiniteDifferenceConfig getConfig(PricingVariable var) {
        return configs.get(var);
    }

    /**
     * @return configs equal to these but for the one of the variable.
     */
    FiniteDifferenceConfigs with(PricingVariable var, FiniteDifferenceConfig config) {
        Map<PricingVariable, FiniteDifferenceConfig> map = new EnumMap<>(configs);
        map.put(var, config);
        return new FiniteDifferenceConfigs(map);
    }

    @Override
    public String toString() {
        return configs.toString();
    }
}
