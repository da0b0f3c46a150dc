package com.fenvetro.options.pricing;

/**
 * A vanilla option: exercise style, payoff, strike and expiration.
 */
public class OptionParams extends Params {
    private static final long serialVersionUID = 1L;

    OptionStyle style = OptionStyle.EUROPEAN;
    OptionPayoff payoff = OptionPayoff.NONE;
    double strike;
    double expiration;

    /**
     * Which kind of option these params describe; the kind's factory creates params of another
     * kind.
     */
    @ParamsProperty(order = 1, description = "Option kind", factory = true)
    public OptionKind getKind() {
        return OptionKind.VANILLA;
    }

    /**
     * The kind follows from the class of the params, so only the current kind is accepted.
     * @throws IllegalArgumentException for another kind.
     */
    public void setKind(OptionKind kind) {
        if (kind != getKind())
            throw new IllegalArgumentException("Create " + kind + " params with its factory");
    }

    @ParamsProperty(order = 2, description = "Exercise style", structural = true, defEnum = "EUROPEAN")
    public OptionStyle getStyle() {
        return style;
    }

    public void setStyle(OptionStyle style) {
        this.style = style;
        changed();
    }

    @ParamsProperty(order = 3, description = "Payoff", defEnum = "CALL")
    public OptionPayoff getPayoff() {
        return payoff;
    }

    public void setPayoff(OptionPayoff payoff) {
        this.payoff = payoff;
        changed();
    }

    @ParamsProperty(order = 4, description = "Strike", formulaName = "K", unit = PricingUnitEnum.PRICE,
        def = 100, min = 50, max = 150, step = 1)
    public double getStrike() {
        return strike;
    }

    public void setStrike(double strike) {
        this.strike = strike;
        changed();
    }

    @ParamsProperty(order = 5, description = "Expiration", formulaName = "t", unit = PricingUnitEnum.YEAR,
        def = 0.5, min = 0.01, max = 2, step = 1 / 365.0)
    public double getExpiration() {
        return expiration;
    }

    public void setExpiration(double expiration) {
        this.expiration = expiration;
        changed();
    }

    /**
     * A perpetual option does not expire.
     */
    public boolean hasExpiration() {
        return getStyle() != OptionStyle.PERPETUAL;
    }

    @Override
    public OptionParams copy() {
        return (OptionParams) super.copy();
    }

    /**
     * "EUROPEAN,t=0.5,K=110.0,CALL", without t for a perpetual option.
     */
    @Override
    void appendTo(StringBuilder sb) {
        sb.append(getStyle());
        if (hasExpiration())
            sb.append(",t=").append(getExpiration());
        sb.append(",K=").append(getStrike()).append(',').append(getPayoff());
    }
}
