/*
 * Registers batch pricing as a pricing type whose createPricing returns a new BatchPricingImpl on
 * each call and which prints as "BATCH". It reports PricingType as its interface class and
 * PricingTypeEnum, not itself, as its enum class.
 */
package com.fenvetro.options.batch.impl;

import com.fenvetro.options.pricing.Pricing;
import com.fenvetro.options.pricing.PricingType;
import com.fenvetro.options.pricing.PricingTypeEnum;

/**
 * Built-in batch pricing types.
 */
public enum BatchPricingType implements PricingType {
    BATCH_PRICING;

    @Override
    public Pricing createPricing() {
        return new BatchPricingImpl();
    }

    @Override
    public String getDescription() {
        return "Batch pricing";
    }

    @Override
    public String toString() {
        return "BATCH";
    }

    @Override
    public Class<PricingType> getInterfaceClass() {
        return PricingType.class;
    }

    @Override
    public Class<? extends Enum<?>> getEnumClass() {
        return PricingTypeEnum.class;
    }
}
