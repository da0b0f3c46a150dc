package com.fenvetro.options.pricing;

/**
 * Takes the price from another pricing and every derivative by finite differences of that price,
 * with configs that can be set per variable. Until it computes by itself, it answers at the
 * params of the other pricing's last computation.
 */
public class FiniteDifferenceDerivativePricing extends Pricing {
    private final Pricing pricing;

    public FiniteDifferenceDerivativePricing(Pricing pricing) {
        this.pricing = pricing;
    }

    public FiniteDifferenceConfig getFiniteDifferenceConfig(PricingVariable var) {
        return finiteDifferenceConfigs.getConfig(var);
    }

    public void setFiniteDifferenceConfig(PricingVariable var, FiniteDifferenceConfig config) {
        setFiniteDifferenceConfigs(finiteDifferenceConfigs.with(var, config));
    }

    public void setFiniteDifferenceConfigs(FiniteDifferenceConfigs configs) {
        finiteDifferenceConfigs = configs;
        rebuildFiniteDifferenceDerivatives();
    }

    @Override
    public double get(PricingResult result) {
        if (getParams() == null && pricing.getParams() != null)
            computePrice(pricing.getParams());
        return super.get(result);
    }

    @Override
    protected double computePriceImpl(PricingParams params) {
        return pricing.computePrice(params);
    }

    @Override
    protected Pricing cloneDerivativeNode() {
        return new FiniteDifferenceDerivativePricing(pricing.cloneDerivativeNode());
    }
}
