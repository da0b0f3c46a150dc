/*
 * Stores its own barrier type, level and rebate, while the constructor leaves style, payoff,
 * strike and expiration unset (null or NaN). Their getters then fall back to the base option, or
 * to fixed defaults when there is no base. The base may be pricing params, whose option is used,
 * or option params. A base that is itself a barrier option chains barriers, and appendTo writes
 * them all. modCount combines this object's count with the base's, so edits to the base count here
 * as well.
 */
package com.fenvetro.options.pricing;

/**
 * Barrier option params that hold their own barrier, type and rebate, and read every option value
 * that is not set here from the base option.
 */
public class VanillaBarrierOptionParams extends BarrierOptionParams {
    private static final long serialVersionUID = 1L;

    private BarrierType barrierType = BarrierType.DOWN_OUT;
    private double barrier;
    private double cashRebate;
    private Params base;

    public VanillaBarrierOptionParams() {
        // unset: read from the base, or the defaults of a vanilla option without one
        style = null;
        payoff = null;
        strike = Double.NaN;
        expiration = Double.NaN;
    }

    @Override
    public BarrierType getBarrierType() {
        return barrierType;
    }

    @Override
    public void setBarrierType(BarrierType barrierType) {
        this.barrierType = barrierType;
        changed();
    }

    @Override
    public double getBarrier() {
        return barrier;
    }

    @Override
    public void setBarrier(double barrier) {
        this.barrier = barrier;
        changed();
    }

    @Override
    public double getCashRebate() {
        return cashRebate;
    }

    @Override
    public void setCashRebate(double cashRebate) {
        this.cashRebate = cashRebate;
        changed();
    }

    @Override
    public OptionParams getBase() {
        // For pricing params the option part is used; a null base gives null, and the getters then
        // use their defaults.
        return base instanceof PricingParams ? ((PricingParams) base).getOption() : (OptionParams) base;
    }

    @Override
    public void setBase(Params base) {
        // Null is accepted and detaches the base. Any other type is rejected here, so the cast in
        // getBase cannot fail later.
        if (base != null && !(base instanceof PricingParams) && !(base instanceof OptionParams))
            throw new IllegalArgumentException("Not option params: " + base);
        this.base = base;
        changed();
    }

    @Override
    public OptionStyle getStyle() {
        // The value is chosen in three steps: this object's style if set, otherwise the base's,
        // otherwise EUROPEAN.
        return style != null ? style : getBase() != null ? getBase().getStyle() : OptionStyle.EUROPEAN;
    }

    @Override
    public OptionPayoff getPayoff() {
        return payoff != null ? payoff : getBase() != null ? getBase().getPayoff() : OptionPayoff.NONE;
    }

    @Override
    public double getStrike() {
        // A NaN strike with no base reads as 0, and a NaN strike with a base reads as the base's
        // strike.
        return !Double.isNaN(strike) ? strike : getBase() != null ? getBase().getStrike() : 0;
    }

    @Override
    public double getExpiration() {
        return !Double.isNaN(expiration) ? expiration : getBase() != null ? getBase().getExpiration() : 0;
    }

    @Override
    public long modCount() {
        // Taking the larger count means that a base whose count has gone past this object's count
        // raises the result too, even when nothing here has changed.
        return base == null ? super.modCount() : Math.max(super.modCount(), base.modCount());
    }

    @Override
    public VanillaBarrierOptionParams copy() {
        // The copy gets its own copy of the base instead of the base this object holds.
        VanillaBarrierOptionParams copy = (VanillaBarrierOptionParams) super.copy();
        if (base != null)
            copy.base = base.copy();
        return copy;
    }

    /**
     * The option, then each barrier from the innermost base out: ",DOWN_OUT,H=90.0", with the
     * rebate where there is one.
     */
    @Override
    void appendTo(StringBuilder sb) {
        super.appendTo(sb);
        appendBarrier(sb);
    }

    private void appendBarrier(StringBuilder sb) {
        // The recursion writes the innermost barrier first. A base with DOWN_OUT at 90 under this
        // UP_OUT at 110 gives ",DOWN_OUT,H=90.0,UP_OUT,H=110.0".
        if (getBase() instanceof VanillaBarrierOptionParams)
            ((VanillaBarrierOptionParams) getBase()).appendBarrier(sb);
        sb.append(',').append(barrierType).append(",H=").append(barrier);
        // The rebate is written only when it is non-zero.
        if (cashRebate != 0)
            sb.append(",rebate=").append(cashRebate);
    }
}
