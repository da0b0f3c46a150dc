/*
 * Holds the discrete cash dividends of an underlying as a schedule, the time of the first payment
 * in years, and the amount in price units. Only the schedule decides whether the time and amount
 * apply: with NONE neither counts. The copy method narrows the superclass copy to this type.
 */
package com.fenvetro.options.pricing;

/**
 * Discrete cash dividends of the underlying, paid by a schedule.
 */
public abstract class DividendParams extends Params {
    private static final long serialVersionUID = 1L;

    @ParamsProperty(order = 1, description = "Dividend schedule", factory = true)
    public abstract DividendSchedule getSchedule();

    public abstract void setSchedule(DividendSchedule schedule);

    /**
     * Step 1 / 365.0 moves the time one day.
     */
    @ParamsProperty(order = 2, description = "Dividend time", formulaName = "t1",
        unit = PricingUnitEnum.YEAR, def = 0.25, min = 0, max = 2, step = 1 / 365.0)
    public abstract double getFirstPaymentTime();

    public abstract void setFirstPaymentTime(double firstPaymentTime);

    @ParamsProperty(order = 3, description = "Dividend amount", formulaName = "D", unit = PricingUnitEnum.PRICE,
        def = 1, min = 0, max = 10, step = 0.1)
    public abstract double getDividendAmount();

    public abstract void setDividendAmount(double dividendAmount);

    /**
     * True even when the amount is zero.
     */
    public boolean hasFirstPaymentTime() {
        return getSchedule() != DividendSchedule.NONE;
    }

    public boolean hasDividendAmount() {
        return getSchedule() != DividendSchedule.NONE;
    }

    @Override
    public DividendParams copy() {
        return (DividendParams) super.copy();
    }
}
