/*
 * Represents a price derivative that has no named constant as one differentiation order per
 * pricing variable, and holds the static algebra that this class and named results both call. of()
 * changes one variable's order and returns the named constant with equal orders where one exists,
 * so a Derivative stands only for combinations without a name. Unit, formula string, total order
 * and variable set are all derived from the same per-variable orders.
 */
package com.fenvetro.options.pricing;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

/**
 * A derivative of the price that has no name in {@link PricingResultEnum}, and the derivative
 * algebra that all results share: a named derivative is always represented by its constant.
 */
final class Derivative implements PricingResult {
    /**
     * One order per PricingVariable, indexed by ordinal, so its length equals the number of
     * variables.
     */
    private final int[] orders;

    private Derivative(int[] orders) {
        this.orders = orders;
    }

    /**
     * Builds a fresh array from the result's partial orders, so callers may change it without
     * touching the result; results not derived from the price are rejected.
     */
    private static int[] orders(PricingResult result) {
        if (result.derivesFrom() != PricingResult.PRICE)
            throw new IllegalArgumentException(result + " is not a derivative of the price");
        int[] orders = new int[PricingVariable.values().length];
        for (PricingVariable var : PricingVariable.values())
            orders[var.ordinal()] = result.partialDerivativeOrder(var);
        return orders;
    }

    /**
     * A change of +1 differentiates and -1 integrates; only the changed entry is checked, and
     * going below zero throws.
     */
    static PricingResult of(PricingResult result, PricingVariable var, int change) {
        int[] orders = orders(result);
        orders[var.ordinal()] += change;
        if (orders[var.ordinal()] < 0)
            throw new IllegalArgumentException(result + " is not differentiated by " + var);
        // Matching a named constant first keeps results canonical: differentiating back into a
        // named combination yields that enum constant, not a Derivative.
        for (PricingResultEnum named : PricingResultEnum.values())
            if (named.orders != null && Arrays.equals(named.orders, orders))
                return named;
        return new Derivative(orders);
    }

    static int totalOrder(PricingResult result) {
        int order = 0;
        for (PricingVariable var : PricingVariable.values())
            order += result.partialDerivativeOrder(var);
        return order;
    }

    static Set<PricingVariable> vars(PricingResult result) {
        Set<PricingVariable> vars = EnumSet.noneOf(PricingVariable.class);
        for (PricingVariable var : PricingVariable.values())
            if (result.partialDerivativeOrder(var) > 0)
                vars.add(var);
        return vars;
    }

    /**
     * The unit of the price divided by the unit of each variable it is differentiated by.
     */
    static PricingUnit unit(int[] orders) {
        // For example, an order of 2 in one variable divides the price unit twice by that
        // variable's unit.
        PricingUnit unit = PricingUnit.PRICE;
        for (PricingVariable var : PricingVariable.values())
            for (int i = 0; i < orders[var.ordinal()]; i++)
                unit = unit.divideBy(var.unit());
        return unit;
    }

    /**
     * "V", "DV/DS", "D^2V/DS^2" or "D^2V/DSDK": the total order over each variable with its own
     * order, variables in PricingVariable order. The display form uses the partial sign and
     * Greek letters.
     */
    static String formula(PricingResult result, boolean display) {
        int[] orders = orders(result);
        String d = display ? "∂" : "D";
        StringBuilder sb = new StringBuilder();
        int total = 0;
        for (PricingVariable var : PricingVariable.values()) {
            int order = orders[var.ordinal()];
            if (order == 0)
                continue;
            total += order;
            // Only volatility gets a Greek letter, and only in display form; the other variables
            // use their symbol.
            sb.append(d).append(display && var == PricingVariable.VOLATILITY ? "σ" : var.symbol);
            if (order > 1)
                sb.append('^').append(order);
        }
        // All orders zero means the price itself.
        if (total == 0)
            return "V";
        // For example, order 2 in S and 1 in K gives a total of 3 and "D^3V/DS^2DK".
        return d + (total > 1 ? "^" + total : "") + "V/" + sb;
    }

    @Override
    public int partialDerivativeOrder(PricingVariable var) {
        return orders[var.ordinal()];
    }

    @Override
    public PricingResult derivesFrom() {
        return PricingResult.PRICE;
    }

    @Override
    public String greekSymbol() {
        return "";
    }

    @Override
    public PricingUnit unit() {
        return unit(orders);
    }

    @Override
    public int totalDerivativeOrder() {
        return totalOrder(this);
    }

    @Override
    public Set<PricingVariable> derivesWithRespect() {
        return vars(this);
    }

    @Override
    public PricingResult differentiateBy(PricingVariable var) {
        return of(this, var, 1);
    }

    @Override
    public PricingResult integrateBy(PricingVariable var) {
        return of(this, var, -1);
    }

    @Override
    public String toFormulaString(boolean display) {
        return formula(this, display);
    }

    @Override
    public boolean equals(Object o) {
        // Only orders are compared, since the private constructor is reached only through of(),
        // which never builds a Derivative whose orders match a named result.
        return o instanceof Derivative && Arrays.equals(orders, ((Derivative) o).orders);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(orders);
    }

    @Override
    public String toString() {
        return toFormulaString(false);
    }
}
