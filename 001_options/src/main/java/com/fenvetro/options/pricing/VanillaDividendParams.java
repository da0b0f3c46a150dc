/*
 * Stores the dividend schedule, the time of the first payment and the amount. Each setter calls
 * changed(). appendTo writes the schedule and, unless it is NONE, the time and the amount.
 */
package com.fenvetro.options.pricing;

/**
 * Dividend params that hold the schedule, the time of the first payment and the amount paid.
 */
public class VanillaDividendParams extends DividendParams {
    private static final long serialVersionUID = 1L;

    private DividendSchedule schedule;
    private double firstPaymentTime;
    private double dividendAmount;

    public VanillaDividendParams(DividendSchedule schedule) {
        // The constructor does not call changed(), and the payment time and amount start at 0.
        this.schedule = schedule;
    }

    @Override
    public DividendSchedule getSchedule() {
        return schedule;
    }

    @Override
    public void setSchedule(DividendSchedule schedule) {
        this.schedule = schedule;
        changed();
    }

    @Override
    public double getFirstPaymentTime() {
        return firstPaymentTime;
    }

    @Override
    public void setFirstPaymentTime(double firstPaymentTime) {
        this.firstPaymentTime = firstPaymentTime;
        changed();
    }

    @Override
    public double getDividendAmount() {
        return dividendAmount;
    }

    @Override
    public void setDividendAmount(double dividendAmount) {
        this.dividendAmount = dividendAmount;
        changed();
    }

    /**
     * "NONE", or the schedule with its payment time and amount: "SINGLE,t1=0.5,D=20.0".
     */
    @Override
    void appendTo(StringBuilder sb) {
        sb.append(schedule);
        // The time and amount are left out for NONE, so NONE params that store different amounts
        // print the same.
        if (schedule != DividendSchedule.NONE)
            sb.append(",t1=").append(firstPaymentTime).append(",D=").append(dividendAmount);
    }
}
