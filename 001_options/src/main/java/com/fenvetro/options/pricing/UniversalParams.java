package com.fenvetro.options.pricing;

/**
 * Params of any option, barrier options included; the calculator edits these.
 */
public class UniversalParams extends PricingParams {
    private static final long serialVersionUID = 1L;

    public UniversalParams() {
        super(new ProcessParams(), new OptionParams(), new VanillaDividendParams(DividendSchedule.NONE));
    }

    /**
     * Params of the barrier option on the process and dividends of the vanilla params. Both are
     * kept as they are, not copied, so later changes to either show here.
     */
    public UniversalParams(VanillaParams vanilla, BarrierOptionParams option) {
        super(vanilla.getProcess(), option, vanilla.getDividends());
        setPrice(vanilla.getPrice());
    }

    @Override
    public UniversalParams copy() {
        return (UniversalParams) super.copy();
    }
}
