package com.fenvetro.options.pricing;

import com.fenvetro.options.util.CaseClass;

/**
 * A kind of pricing, the factory of its {@link Pricing} instances. The built-in kinds are the
 * constants of {@link PricingTypeEnum}; toString gives the short name, getDescription the label.
 * The interface has no default methods, so that it can be initialized after the enum its constant
 * refers to.
 */
public interface PricingType extends CaseClass<PricingType> {
    PricingType BLACK_SCHOLES = PricingTypeEnum.BLACK_SCHOLES;

    /**
     * @return a new pricing whose {@link Pricing#type()} is this type.
     * @throws UnsupportedOperationException if this type cannot create pricings.
     */
    Pricing createPricing();

    String getDescription();
}
