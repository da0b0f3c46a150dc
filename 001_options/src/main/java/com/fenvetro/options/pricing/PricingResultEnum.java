/*
 * Each constant is one of two kinds, told apart by whether orders is null: a derivative of the
 * price, given by six orders of differentiation from which Derivative works out its unit, or a
 * plain result with its own formula and unit. Total order, the set of variables, differentiation,
 * integration and the formula of a derivative are all passed to Derivative, so this enum only
 * stores the data and picks the branch.
 */
package com.fenvetro.options.pricing;

import java.util.Set;

/**
 * The named results, in the order the calculator shows them. A derivative is given by how many
 * times it differentiates the price by S, K, t, sigma, r and q; the other results carry their
 * own formula and unit.
 */
public enum PricingResultEnum implements PricingResult {
    PRICE("price", "V", 0, 0, 0, 0, 0, 0),
    TIME_VALUE("timeValue", "", "V-I", PricingUnit.PRICE),
    IMPLIED_VOLATILITY("impliedVolatility", "σ", "sigma_impl", PricingUnit.PER_YEAR),
    DELTA("delta", "Δ", 1, 0, 0, 0, 0, 0),
    GAMMA("gamma", "Γ", 2, 0, 0, 0, 0, 0),
    THETA("theta", "Θ", 0, 0, 1, 0, 0, 0),
    ONE_DAY_THETA("oneDayTheta", "Θ", "V(t-1D)-V(t)", PricingUnit.PRICE),
    VEGA("vega", "ν", 0, 0, 0, 1, 0, 0),
    RHO("rho", "ρ", 0, 0, 0, 0, 1, 0),
    PHI("phi", "φ", 0, 0, 0, 0, 0, 1),
    CARRY_RHO("carryRho", "ρ", "DV/Db", PricingUnit.PRICE.divideBy(PricingUnit.PER_YEAR)),
    SPEED("speed", "", 3, 0, 0, 0, 0, 0),
    VANNA("vanna", "", 1, 0, 0, 1, 0, 0),
    VOMMA("vomma", "", 0, 0, 0, 2, 0, 0),
    ULTIMA("ultima", "", 0, 0, 0, 3, 0, 0),
    ZOMMA("zomma", "", 2, 0, 0, 1, 0, 0),
    DVANNA_DVOL("dVannaDVol", "", 1, 0, 0, 2, 0, 0),
    CHARM("charm", "", 1, 0, 1, 0, 0, 0),
    VETA("veta", "", 0, 0, 1, 1, 0, 0),
    COLOR("color", "", 2, 0, 1, 0, 0, 0),
    TOTTO("totto", "", 0, 0, 1, 2, 0, 0),
    DTHETA_DT("dThetaDt", "", 0, 0, 2, 0, 0, 0),
    STRIKE_DELTA("kDelta", "", 0, 1, 0, 0, 0, 0),
    RND("rnd", "", 0, 2, 0, 0, 0, 0),
    UP_BOUNDARY("upBoundary", "", "S_up", PricingUnit.PRICE),
    DN_BOUNDARY("dnBoundary", "", "S_dn", PricingUnit.PRICE);

    private final String name;
    private final String greekSymbol;
    /**
     * Orders of differentiation in PricingVariable order; null for a result that is not a
     * derivative of the price.
     */
    final int[] orders;
    private final String formula;
    private final PricingUnit unit;

    /**
     * Derivative constructor: with no formula, toFormulaString asks Derivative for one. The unit
     * comes from the orders once, when the constant is created.
     */
    PricingResultEnum(String name, String greekSymbol, int... orders) {
        this.name = name;
        this.greekSymbol = greekSymbol;
        this.orders = orders;
        this.formula = null;
        this.unit = Derivative.unit(orders);
    }

    /**
     * With orders null, partialDerivativeOrder gives 0 for every variable and derivesFrom gives
     * the constant itself.
     */
    PricingResultEnum(String name, String greekSymbol, String formula, PricingUnit unit) {
        this.name = name;
        this.greekSymbol = greekSymbol;
        this.orders = null;
        this.formula = formula;
        this.unit = unit;
    }

    @Override
    public int partialDerivativeOrder(PricingVariable var) {
        // The array is indexed by the variable's ordinal, so the six numbers of each constant must
        // follow the order of the PricingVariable constants; VANNA (1,0,0,1,0,0), for example,
        // gives 1 for UNDERLYING and VOLATILITY and 0 for the rest.
        return orders == null ? 0 : orders[var.ordinal()];
    }

    @Override
    public PricingResult derivesFrom() {
        // PRICE has an all-zero orders array, not null, so it derives from itself here too.
        return orders == null ? this : PRICE;
    }

    @Override
    public String greekSymbol() {
        return greekSymbol;
    }

    @Override
    public PricingUnit unit() {
        return unit;
    }

    @Override
    public int totalDerivativeOrder() {
        return Derivative.totalOrder(this);
    }

    @Override
    public Set<PricingVariable> derivesWithRespect() {
        return Derivative.vars(this);
    }

    @Override
    public PricingResult differentiateBy(PricingVariable var) {
        // Differentiation and integration use one call to Derivative.of, with +1 or -1 as the
        // change in the variable's order.
        return Derivative.of(this, var, 1);
    }

    @Override
    public PricingResult integrateBy(PricingVariable var) {
        return Derivative.of(this, var, -1);
    }

    @Override
    public String toFormulaString(boolean display) {
        // Only the formula constants hold a formula, so derivatives always get theirs from
        // Derivative.
        return formula != null ? formula : Derivative.formula(this, display);
    }

    @Override
    public String toString() {
        // The camelCase name such as "dVannaDVol", not the constant's name.
        return name;
    }
}
