/*
 * Holds the inputs of the underlying's process. Every setter calls changed() after storing its
 * value. The dividend yield and the cost of carry share one stored field, drift, which driftSpec
 * says how to read, and the getter and setter of either one convert through b = r - q. So only the
 * quantity named by driftSpec stays fixed when the interest rate changes: with DIVIDEND_YIELD,
 * raising r keeps q and raises b.
 */
package com.fenvetro.options.pricing;

/**
 * The process of the underlying: its model, price, volatility, the interest rate and the drift
 * given by the dividend yield q or by the cost of carry b = r - q.
 */
public class ProcessParams extends Params {
    private static final long serialVersionUID = 1L;

    private ProcessModel model = ProcessModel.LOG_NORMAL;
    private double underlying;
    /**
     * NaN marks the volatility as not set, and appendTo leaves it out while it stays NaN.
     */
    private double volatility = Double.NaN;
    private double interestRate;
    private ProcessDriftSpec driftSpec = ProcessDriftSpec.DIVIDEND_YIELD;
    /**
     * q or b, as the drift spec says.
     */
    private double drift;

    @ParamsProperty(order = 1, description = "Process model", defEnum = "LOG_NORMAL")
    public ProcessModel getModel() {
        return model;
    }

    public void setModel(ProcessModel model) {
        this.model = model;
        changed();
    }

    @ParamsProperty(order = 2, description = "Underlying price", formulaName = "S", unit = PricingUnitEnum.PRICE,
        def = 100, min = 50, max = 150, step = 1)
    public double getUnderlying() {
        return underlying;
    }

    public void setUnderlying(double underlying) {
        this.underlying = underlying;
        changed();
    }

    @ParamsProperty(order = 3, description = "Volatility", formulaName = "sigma", unit = PricingUnitEnum.PER_YEAR,
        def = 0.2, min = 0.05, max = 1, step = 0.01)
    public double getVolatility() {
        return volatility;
    }

    public void setVolatility(double volatility) {
        this.volatility = volatility;
        changed();
    }

    @ParamsProperty(order = 4, description = "Interest rate", formulaName = "r", unit = PricingUnitEnum.PER_YEAR,
        def = 0.05, min = 0, max = 0.2, step = 0.0025)
    public double getInterestRate() {
        return interestRate;
    }

    public void setInterestRate(double interestRate) {
        this.interestRate = interestRate;
        changed();
    }

    @ParamsProperty(order = 5, description = "Drift given by", structural = true, defEnum = "DIVIDEND_YIELD")
    public ProcessDriftSpec getDriftSpec() {
        return driftSpec;
    }

    /**
     * Switching keeps the drift: q becomes b = r - q, and b becomes q = r - b.
     */
    public void setDriftSpec(ProcessDriftSpec driftSpec) {
        // The drift is converted only when the spec really changes, so setting the same spec twice
        // does not flip it back. With r=0.05 and q=0.02 stored, switching to COST_OF_CARRY stores
        // 0.03, and getDividendYield still gives 0.05-0.03=0.02.
        if (driftSpec != this.driftSpec)
            drift = interestRate - drift;
        this.driftSpec = driftSpec;
        changed();
    }

    @ParamsProperty(order = 6, description = "Dividend yield", formulaName = "q", unit = PricingUnitEnum.PER_YEAR,
        def = 0.02, min = 0, max = 0.2, step = 0.0025)
    public double getDividendYield() {
        // When the cost of carry is stored, q is derived: b=0.03 with r=0.05 gives q=0.02.
        return driftSpec == ProcessDriftSpec.DIVIDEND_YIELD ? drift : interestRate - drift;
    }

    public void setDividendYield(double dividendYield) {
        // When the cost of carry is stored, setting q stores b instead: q=0.01 with r=0.05 stores
        // 0.04.
        drift = driftSpec == ProcessDriftSpec.DIVIDEND_YIELD ? dividendYield : interestRate - dividendYield;
        changed();
    }

    public boolean hasDividendYield() {
        return driftSpec == ProcessDriftSpec.DIVIDEND_YIELD;
    }

    @ParamsProperty(order = 6, description = "Cost of carry", formulaName = "b", unit = PricingUnitEnum.PER_YEAR,
        def = 0.03, min = -0.1, max = 0.2, step = 0.0025)
    public double getCostOfCarry() {
        return driftSpec == ProcessDriftSpec.COST_OF_CARRY ? drift : interestRate - drift;
    }

    public void setCostOfCarry(double costOfCarry) {
        // Mirrors setDividendYield: b is stored only under COST_OF_CARRY, otherwise r - b is
        // stored as q.
        drift = driftSpec == ProcessDriftSpec.COST_OF_CARRY ? costOfCarry : interestRate - costOfCarry;
        changed();
    }

    public boolean hasCostOfCarry() {
        return driftSpec == ProcessDriftSpec.COST_OF_CARRY;
    }

    @Override
    public ProcessParams copy() {
        return (ProcessParams) super.copy();
    }

    /**
     * "LOG_NORMAL,S=100.0,sigma=0.2,r=0.01,q=0.03", without sigma while it is NaN and with b in
     * place of q when the cost of carry gives the drift.
     */
    @Override
    void appendTo(StringBuilder sb) {
        // Writes the stored drift under the label of the current spec only, so the derived
        // quantity never appears in the string.
        sb.append(model).append(",S=").append(underlying);
        if (!Double.isNaN(volatility))
            sb.append(",sigma=").append(volatility);
        sb.append(",r=").append(interestRate);
        sb.append(driftSpec == ProcessDriftSpec.DIVIDEND_YIELD ? ",q=" : ",b=").append(drift);
    }
}
