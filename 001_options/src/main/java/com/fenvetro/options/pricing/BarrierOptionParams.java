package com.fenvetro.options.pricing;

/**
 * An option that is knocked out or in when the underlying reaches a barrier, with a cash rebate
 * that a knocked-out option pays when the barrier is hit and a knock-in option that was never
 * knocked in pays at expiration. Option values that are not set on the barrier come from its
 * base, which may itself be a barrier option: two barriers stacked.
 */
public abstract class BarrierOptionParams extends OptionParams {
    private static final long serialVersionUID = 1L;

    @Override
    public OptionKind getKind() {
        return OptionKind.BARRIER;
    }

    @ParamsProperty(order = 6, description = "Barrier type", defEnum = "DOWN_OUT")
    public abstract BarrierType getBarrierType();

    public abstract void setBarrierType(BarrierType barrierType);

    @ParamsProperty(order = 7, description = "Barrier", formulaName = "H", unit = PricingUnitEnum.PRICE,
        def = 90, min = 50, max = 150, step = 1)
    public abstract double getBarrier();

    public abstract void setBarrier(double barrier);

    @ParamsProperty(order = 8, description = "Cash rebate", formulaName = "R", unit = PricingUnitEnum.PRICE,
        def = 0, min = 0, max = 10, step = 0.5)
    public abstract double getCashRebate();

    public abstract void setCashRebate(double cashRebate);

    /**
     * @return the option that values not set here come from, or null.
     */
    public abstract OptionParams getBase();

    /**
     * @param base option params, or pricing params whose option is the base; it is read live.
     */
    public abstract void setBase(Params base);
}
