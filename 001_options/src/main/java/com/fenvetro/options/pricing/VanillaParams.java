package com.fenvetro.options.pricing;

/**
 * Params of a vanilla option, by default a European option with no dividends.
 */
public class VanillaParams extends PricingParams {
    private static final long serialVersionUID = 1L;

    public VanillaParams() {
        super(new ProcessParams(), new OptionParams(), new VanillaDividendParams(DividendSchedule.NONE));
    }

    @Override
    public VanillaParams copy() {
        return (VanillaParams) super.copy();
    }
}
