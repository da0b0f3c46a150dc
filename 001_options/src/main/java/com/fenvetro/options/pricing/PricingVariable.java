package com.fenvetro.options.pricing;

/**
 * The numeric inputs of a pricing that results are differentiated by, with the symbol used in
 * formulas and the unit of each.
 */
public enum PricingVariable {
    UNDERLYING("S", PricingUnit.PRICE),
    STRIKE("K", PricingUnit.PRICE),
    EXPIRATION("t", PricingUnit.YEAR),
    VOLATILITY("sigma", PricingUnit.PER_YEAR),
    INTEREST_RATE("r", PricingUnit.PER_YEAR),
    DIVIDEND_YIELD("q", PricingUnit.PER_YEAR);

    final String symbol;
    private final PricingUnit unit;

    PricingVariable(String symbol, PricingUnit unit) {
        this.symbol = symbol;
        this.unit = unit;
    }

    public PricingUnit unit() {
        return unit;
    }
}
