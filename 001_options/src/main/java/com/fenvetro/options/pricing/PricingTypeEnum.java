/*
 * Each constant joins a short name, a description and a constructor reference. createPricing calls
 * that reference to build a new pricing, and getInterfaceClass and getEnumClass tie the constants
 * to PricingType for CaseClass.
 */
package com.fenvetro.options.pricing;

import java.util.function.Supplier;

/**
 * The built-in pricing types. UNKNOWN is the type of pricings that are not registered here.
 */
public enum PricingTypeEnum implements PricingType {
    /**
     * With no factory, createPricing throws UnsupportedOperationException for this constant.
     */
    UNKNOWN("UNKNOWN", "Unknown pricing", null),
    BLACK_SCHOLES("BS", "Black-Scholes", BlackScholesPricing::new),
    BJERKSUND_STENSLAND("BJS", "Bjerksund-Stensland", BjerksundStenslandPricing::new),
    ADESI_WHALEY("AW", "Barone-Adesi-Whaley", AdesiWhaleyPricing::new),
    BINOMIAL_TREE("BT", "Binomial tree", BinomialTreePricing::new),
    BACHELIER("BACH", "Bachelier (normal model)", BachelierPricing::new),
    MERTON_REINER_RUBINSTEIN("MRR", "Merton/Reiner-Rubinstein barrier", MertonReinerRubinsteinBarrierPricing::new),
    UNIVERSAL_BLACK_SCHOLES("UBS", "Universal Black-Scholes", BlackScholesUniversalPricing::new),
    EXPLICIT_FINITE_DIFFERENCE("EFD", "Explicit finite difference", ExplicitFiniteDifferencePricing::new),
    PERPETUAL("PERPETUAL", "Perpetual American", PerpetualPricing::new);

    private final String shortName;
    private final String description;
    private final Supplier<Pricing> factory;

    PricingTypeEnum(String shortName, String description, Supplier<Pricing> factory) {
        this.shortName = shortName;
        this.description = description;
        this.factory = factory;
    }

    @Override
    public Pricing createPricing() {
        if (factory == null)
            throw new UnsupportedOperationException("Cannot create " + description);
        // A new pricing is built on every call, and nothing is cached.
        return factory.get();
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public Class<PricingType> getInterfaceClass() {
        return PricingType.class;
    }

    @Override
    public Class<? extends Enum<?>> getEnumClass() {
        return PricingTypeEnum.class;
    }

    @Override
    public String toString() {
        // Gives the short name such as "BS", which is neither the constant's name nor its
        // description.
        return shortName;
    }
}
