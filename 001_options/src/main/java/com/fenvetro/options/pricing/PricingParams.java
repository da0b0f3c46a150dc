/*
 * Holds everything a pricing reads: a process part, an option part, a dividends part and an
 * optional market price of the option. The flat accessors pass reads and writes through to the
 * parts. Its change stamp is the largest of its own stamp and the parts' stamps, so a pricing sees
 * an edit made directly on a part. Deep copies and the get and set by PricingVariable let Pricing
 * shift one variable on a private copy for its derivative nodes and implied-volatility search.
 */
package com.fenvetro.options.pricing;

import java.util.EnumSet;
import java.util.Set;

/**
 * Everything a pricing reads: the process, the option, the dividends and, for implied volatility,
 * the option price. The flat accessors read and write the parts; the parts are what a form edits.
 */
public abstract class PricingParams extends Params {
    private static final long serialVersionUID = 1L;

    /**
     * The parts are held by reference. Every flat accessor, modCount, copy and appendTo
     * dereference them, so none of them may be null.
     */
    private ProcessParams process;
    private OptionParams option;
    private DividendParams dividends;
    /**
     * NaN means no market price is given; Pricing then answers the params' own volatility as the
     * implied one, or reports "No option price" when asked to solve.
     */
    private double price = Double.NaN;

    /**
     * The constructor stores the given parts without copying them, so a part passed to two params
     * is shared, and a change to it shows in both.
     */
    protected PricingParams(ProcessParams process, OptionParams option, DividendParams dividends) {
        this.process = process;
        this.option = option;
        this.dividends = dividends;
    }

    @ParamsProperty(order = 1, description = "Process", nested = true)
    public ProcessParams getProcess() {
        return process;
    }

    /**
     * Replacing a part calls changed(), so these params get a new stamp even if the new part's own
     * stamp is older.
     */
    public void setProcess(ProcessParams process) {
        this.process = process;
        changed();
    }

    @ParamsProperty(order = 2, description = "Option", nested = true)
    public OptionParams getOption() {
        return option;
    }

    public void setOption(OptionParams option) {
        this.option = option;
        changed();
    }

    @ParamsProperty(order = 3, description = "Dividends", nested = true)
    public DividendParams getDividends() {
        return dividends;
    }

    public void setDividends(DividendParams dividends) {
        this.dividends = dividends;
        changed();
    }

    /**
     * The market price of the option, for implied volatility; NaN when there is none.
     */
    @ParamsProperty(order = 4, description = "Option price", formulaName = "V", unit = PricingUnitEnum.PRICE,
        def = 10, min = 0, max = 50, step = 0.1)
    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
        changed();
    }

    @ParamsProperty(derived = true)
    public ProcessModel getModel() {
        return process.getModel();
    }

    /**
     * This does not call changed() on these params. modCount includes the part's own stamp, so any
     * change the part records is seen here too.
     */
    public void setModel(ProcessModel model) {
        process.setModel(model);
    }

    @ParamsProperty(derived = true)
    public double getUnderlying() {
        return process.getUnderlying();
    }

    public void setUnderlying(double underlying) {
        process.setUnderlying(underlying);
    }

    @ParamsProperty(derived = true)
    public double getVolatility() {
        return process.getVolatility();
    }

    public void setVolatility(double volatility) {
        process.setVolatility(volatility);
    }

    /**
     * @return whether a volatility is given; it is NaN while it is not.
     */
    public boolean hasVolatility() {
        // NaN is the marker for an unset volatility, so this is the only check needed.
        return !Double.isNaN(getVolatility());
    }

    @ParamsProperty(derived = true)
    public double getInterestRate() {
        return process.getInterestRate();
    }

    public void setInterestRate(double interestRate) {
        process.setInterestRate(interestRate);
    }

    @ParamsProperty(derived = true)
    public ProcessDriftSpec getDriftSpec() {
        return process.getDriftSpec();
    }

    /**
     * Pricing.node sets DIVIDEND_YIELD here before shifting a rate, so that the interest rate and
     * the dividend yield can each move alone.
     */
    public void setDriftSpec(ProcessDriftSpec driftSpec) {
        process.setDriftSpec(driftSpec);
    }

    @ParamsProperty(derived = true)
    public double getDividendYield() {
        return process.getDividendYield();
    }

    public void setDividendYield(double dividendYield) {
        process.setDividendYield(dividendYield);
    }

    @ParamsProperty(derived = true)
    public double getCostOfCarry() {
        return process.getCostOfCarry();
    }

    public void setCostOfCarry(double costOfCarry) {
        process.setCostOfCarry(costOfCarry);
    }

    @ParamsProperty(derived = true)
    public OptionStyle getStyle() {
        return option.getStyle();
    }

    public void setStyle(OptionStyle style) {
        option.setStyle(style);
    }

    @ParamsProperty(derived = true)
    public OptionPayoff getPayoff() {
        return option.getPayoff();
    }

    public void setPayoff(OptionPayoff payoff) {
        option.setPayoff(payoff);
    }

    @ParamsProperty(derived = true)
    public double getStrike() {
        return option.getStrike();
    }

    public void setStrike(double strike) {
        option.setStrike(strike);
    }

    @ParamsProperty(derived = true)
    public double getExpiration() {
        return option.getExpiration();
    }

    public void setExpiration(double expiration) {
        option.setExpiration(expiration);
    }

    /**
     * Pricing.finiteDifference reads a variable's base value through this method, and Pricing.node
     * writes the shifted value through set.
     */
    public double get(PricingVariable var) {
        switch (var) {
        case UNDERLYING:
            return getUnderlying();
        case STRIKE:
            return getStrike();
        case EXPIRATION:
            return getExpiration();
        case VOLATILITY:
            return getVolatility();
        case INTEREST_RATE:
            return getInterestRate();
        case DIVIDEND_YIELD:
            return getDividendYield();
        // Any other PricingVariable constant cannot be read here and fails fast.
        default:
            throw new IllegalArgumentException(String.valueOf(var));
        }
    }

    public void set(PricingVariable var, double x) {
        switch (var) {
        case UNDERLYING:
            setUnderlying(x);
            break;
        case STRIKE:
            setStrike(x);
            break;
        case EXPIRATION:
            setExpiration(x);
            break;
        case VOLATILITY:
            setVolatility(x);
            break;
        case INTEREST_RATE:
            setInterestRate(x);
            break;
        case DIVIDEND_YIELD:
            setDividendYield(x);
            break;
        default:
            throw new IllegalArgumentException(String.valueOf(var));
        }
    }

    /**
     * @return the variable in the given unit.
     */
    public double get(PricingVariable var, PricingUnit unit) {
        // The value is converted from the variable's own unit into the given unit. The set method
        // below does the reverse conversion.
        return var.unit().convert(get(var), unit);
    }

    /**
     * Sets the variable from a value in the given unit.
     */
    public void set(PricingVariable var, double x, PricingUnit unit) {
        set(var, unit.convert(x, var.unit()));
    }

    /**
     * @return a new set of the variables that these params have: all but the expiration of a
     * perpetual option.
     */
    public Set<PricingVariable> pricingVariables() {
        // EnumSet.allOf builds a new mutable set on each call, so a caller may change it freely.
        Set<PricingVariable> vars = EnumSet.allOf(PricingVariable.class);
        // A perpetual option has no expiration, just as OptionParams.appendTo leaves out t for
        // one.
        if (getStyle() == OptionStyle.PERPETUAL)
            vars.remove(PricingVariable.EXPIRATION);
        return vars;
    }

    /**
     * Copies every value of the given params into these; the parts are copied, not shared.
     */
    public void setParams(PricingParams params) {
        // The parts are copied, so later edits to the source params never reach these params. The
        // old parts are dropped without being changed.
        process = params.process.copy();
        option = params.option.copy();
        dividends = params.dividends.copy();
        price = params.price;
        changed();
    }

    /**
     * @return the pricing that suits these params best.
     */
    public PricingType defaultPricingType() {
        // The order of the checks decides the result. A barrier option gets
        // UNIVERSAL_BLACK_SCHOLES whatever its style, and an AMERICAN option gets
        // BJERKSUND_STENSLAND under either model. The NORMAL model is only consulted for the style
        // that is left.
        if (option instanceof BarrierOptionParams)
            return PricingTypeEnum.UNIVERSAL_BLACK_SCHOLES;
        if (getStyle() == OptionStyle.AMERICAN)
            return PricingTypeEnum.BJERKSUND_STENSLAND;
        if (getStyle() == OptionStyle.PERPETUAL)
            return PricingTypeEnum.PERPETUAL;
        if (getModel() == ProcessModel.NORMAL)
            return PricingTypeEnum.BACHELIER;
        return PricingType.BLACK_SCHOLES;
    }

    @Override
    public long modCount() {
        // All stamps come from one global counter that only grows, so the largest is the latest
        // change anywhere. For example, setting the strike after a computation gives the option
        // part a stamp above the saved one, and Pricing.get then throws.
        return Math.max(super.modCount(),
            Math.max(process.modCount(), Math.max(option.modCount(), dividends.modCount())));
    }

    @Override
    public PricingParams copy() {
        // super.copy clones shallowly and gives the clone a new stamp. Replacing each part with
        // its own copy keeps the clone from sharing anything, so Pricing can set the volatility on
        // a copy without touching the caller's params.
        PricingParams copy = (PricingParams) super.copy();
        copy.process = process.copy();
        copy.option = option.copy();
        copy.dividends = dividends.copy();
        return copy;
    }

    /**
     * Process, dividends and option: "LOG_NORMAL,S=100.0,sigma=0.2,r=0.01,q=0.03,NONE,EUROPEAN,
     * t=0.5,K=110.0,CALL", followed by the price when there is one.
     */
    @Override
    void appendTo(StringBuilder sb) {
        // The result reads as process, dividends, option and then V when there is a price.
        // Pricing.toString appends this body inside its own braces.
        process.appendTo(sb);
        sb.append(',');
        dividends.appendTo(sb);
        sb.append(',');
        option.appendTo(sb);
        if (!Double.isNaN(price))
            sb.append(",V=").append(price);
    }
}
