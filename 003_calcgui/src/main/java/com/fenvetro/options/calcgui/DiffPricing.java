/*
 * A pricing whose value is the difference between results already held by two other pricings, a
 * and b. Both compute methods read the matching stored result from each pricing with get and
 * combine the two by the chosen type, which defaults to ABSOLUTE.
 */
package com.fenvetro.options.calcgui;

import com.fenvetro.options.pricing.Pricing;
import com.fenvetro.options.pricing.PricingParams;
import com.fenvetro.options.pricing.PricingResult;

class DiffPricing extends Pricing {
    public enum Type {
        SIMPLE, ABSOLUTE, RELATIVE
    }

    private Pricing aPricing;
    private Pricing bPricing;
    private Type type = Type.ABSOLUTE;

    public DiffPricing(Pricing aPricing, Pricing bPricing) {
        this.aPricing = aPricing;
        this.bPricing = bPricing;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Pricing getAPricing() {
        return aPricing;
    }

    public void setAPricing(Pricing aPricing) {
        this.aPricing = aPricing;
    }

    public Pricing getBPricing() {
        return bPricing;
    }

    public void setBPricing(Pricing bPricing) {
        this.bPricing = bPricing;
    }

    protected double computePriceImpl(PricingParams params) {
        return getImpl(params, PricingResult.PRICE);
    }

    protected double computeImpliedVolatilityImpl(PricingParams params) {
        updateParams(params);
        return getImpl(params, PricingResult.IMPLIED_VOLATILITY);
    }

    /**
     * params is not used; aVal and bVal are whatever a and b last computed. E.g. a = 10, b = 8
     * gives SIMPLE 2, ABSOLUTE 2 and RELATIVE 2/10 = 0.2; with a = 0.5 the divisor is floored at
     * 1, so RELATIVE equals the absolute difference.
     */
    protected double getImpl(PricingParams params, PricingResult result) {
        double aVal = aPricing.get(result);
        double bVal = bPricing.get(result);
        switch (type) {
            case SIMPLE:
                return aVal - bVal;
            case ABSOLUTE:
                return Math.abs(aVal - bVal);
            case RELATIVE:
                return Math.abs(aVal - bVal) / Math.max(1, Math.abs(aVal));
            default:
                throw new AssertionError();
        }
    }

    @Override
    protected void appendToString(StringBuilder sb) {
        super.appendToString(sb);
        sb.append("|a=").append(aPricing.type());
        sb.append(",b=").append(bPricing.type());
        sb.append(",type=").append(type);
    }

    /**
     * Cloning is not supported for this pricing.
     */
    protected Pricing cloneDerivativeNode() {
        throw new UnsupportedOperationException();
    }
}
