package com.fenvetro.options.pricing;

import com.fenvetro.options.util.Normal;

/**
 * European single-barrier options (down or up, knock-out or knock-in) on calls and puts in closed
 * form: Merton's down-and-out call as extended by Reiner and Rubinstein, in the notation of Haug's
 * "The Complete Guide to Option Pricing Formulas". A knock-out pays its cash rebate when the
 * barrier is hit, or at expiration when {@link #setRebateAtExpiry} says so; a knock-in that was
 * never knocked in pays it at expiration. Vanilla options are priced by Black-Scholes. The Greeks
 * come from finite differences.
 */
public class MertonReinerRubinsteinBarrierPricing extends Pricing {
    private boolean rebateAtExpiry;

    @Override
    public PricingType type() {
        return PricingTypeEnum.MERTON_REINER_RUBINSTEIN;
    }

    @Override
    public boolean isApplicable(PricingParams params) {
        if (params.getModel() != ProcessModel.LOG_NORMAL || params.getStyle() != OptionStyle.EUROPEAN)
            return false;
        if (!(params.getOption() instanceof BarrierOptionParams))
            return true;
        return !(((BarrierOptionParams) params.getOption()).getBase() instanceof BarrierOptionParams) &&
            (params.getPayoff() == OptionPayoff.CALL || params.getPayoff() == OptionPayoff.PUT);
    }

    /**
     * @return whether a knocked-out option pays its rebate at expiration rather than when the
     * barrier is hit.
     */
    @ParamsProperty(description = "Knock-out rebate paid at expiration")
    public boolean getRebateAtExpiry() {
        return rebateAtExpiry;
    }

    public void setRebateAtExpiry(boolean rebateAtExpiry) {
        this.rebateAtExpiry = rebateAtExpiry;
        rebuildFiniteDifferenceDerivatives();
    }

    @Override
    protected double computePriceImpl(PricingParams params) {
        if (!isApplicable(params))
            return Double.NaN;
        double vanilla = vanillaPrice(params);
        if (!(params.getOption() instanceof BarrierOptionParams))
            return vanilla;
        BarrierOptionParams barrier = (BarrierOptionParams) params.getOption();
        return price(params, vanilla, barrier.getBarrierType(), barrier.getBarrier(), barrier.getCashRebate(),
            rebateAtExpiry);
    }

    @Override
    protected Pricing cloneDerivativeNode() {
        MertonReinerRubinsteinBarrierPricing clone = new MertonReinerRubinsteinBarrierPricing();
        clone.rebateAtExpiry = rebateAtExpiry;
        return clone;
    }

    @Override
    protected void appendToString(StringBuilder sb) {
        if (rebateAtExpiry)
            sb.append("|rebateAtExpiry");
    }

    /**
     * The Black-Scholes price of the European call or put that the params' option is built on.
     */
    static double vanillaPrice(PricingParams params) {
        VanillaParams vanilla = new VanillaParams();
        vanilla.setProcess(params.getProcess().copy());
        vanilla.setDividends(params.getDividends().copy());
        vanilla.setPayoff(params.getPayoff());
        vanilla.setStrike(params.getStrike());
        vanilla.setExpiration(params.getExpiration());
        return new BlackScholesPricing().computePrice(vanilla);
    }

    /**
     * The price of the single-barrier call or put of the params with barrier h of the given type
     * and the rebate; vanilla is the price of the option without the barrier. An option already
     * on or past its barrier is the vanilla for a knock-in and the rebate for a knock-out.
     * @return NaN without volatility or time.
     */
    static double price(PricingParams params, double vanilla, BarrierType type, double h, double rebate,
        boolean rebateAtExpiry)
    {
        double s = params.getUnderlying();
        double t = params.getExpiration();
        double r = params.getInterestRate();
        if (isHit(type, s, h))
            return type.isIn() ? vanilla : rebateAtExpiry ? rebate * Math.exp(-r * t) : rebate;
        double sigma = params.getVolatility();
        double v = sigma * Math.sqrt(t);
        if (!(v > 0))
            return Double.NaN;
        double k = params.getStrike();
        double q = params.getDividendYield();
        double mu = (r - q - sigma * sigma / 2) / (sigma * sigma);
        double phi = params.getPayoff() == OptionPayoff.CALL ? 1 : -1;
        double eta = type.isDown() ? 1 : -1;
        double eq = Math.exp(-q * t);
        double er = Math.exp(-r * t);
        double hs = h / s;
        double x2 = Math.log(s / h) / v + (1 + mu) * v;
        double y1 = Math.log(h * h / (s * k)) / v + (1 + mu) * v;
        double y2 = Math.log(h / s) / v + (1 + mu) * v;
        // A is the vanilla; B the vanilla paid only past the barrier (a call above H, a put below
        // it); C and D are A and B over the paths reflected in the barrier.
        double a = vanilla;
        double b = phi * (s * eq * Normal.cdf(phi * x2) - k * er * Normal.cdf(phi * (x2 - v)));
        double c = phi * (s * eq * Math.pow(hs, 2 * (mu + 1)) * Normal.cdf(eta * y1) -
            k * er * Math.pow(hs, 2 * mu) * Normal.cdf(eta * (y1 - v)));
        double d = phi * (s * eq * Math.pow(hs, 2 * (mu + 1)) * Normal.cdf(eta * y2) -
            k * er * Math.pow(hs, 2 * mu) * Normal.cdf(eta * (y2 - v)));
        // the knock-in value without rebate; the knock-out is the rest of the vanilla
        double in;
        if (phi == eta)
            // down call or up put: the barrier lies on the side where the option is out of the money
            in = phi * (k - h) >= 0 ? c : a - b + d;
        else
            // up call or down put: the barrier lies on the side where the option pays
            in = phi * (k - h) >= 0 ? a : b - c + d;
        double out = phi * (k - h) >= 0 ? (phi == eta ? a - c : 0) : (phi == eta ? b - d : a - b + c - d);
        if (type.isIn())
            return rebate == 0 ? in : in + rebate * survival(s, t, sigma, r, q, type, h);
        if (rebate == 0)
            return out;
        if (rebateAtExpiry)
            return out + rebate * (er - survival(s, t, sigma, r, q, type, h));
        // the rebate at the first hit: the discounted density of the hitting time, integrated
        double lambda = Math.sqrt(mu * mu + 2 * r / (sigma * sigma));
        double z = Math.log(h / s) / v + lambda * v;
        return out + rebate * (Math.pow(hs, mu + lambda) * Normal.cdf(eta * z) +
            Math.pow(hs, mu - lambda) * Normal.cdf(eta * (z - 2 * lambda * v)));
    }

    /**
     * @return whether the underlying is on or past the barrier, so the barrier counts as hit.
     */
    static boolean isHit(BarrierType type, double s, double h) {
        return type.isDown() ? s <= h : s >= h;
    }

    /**
     * The value of 1 paid at expiration if the barrier is never hit: the discounted probability
     * that the underlying, now short of the barrier, does not reach it.
     */
    static double survival(double s, double t, double sigma, double r, double q, BarrierType type, double h) {
        if (isHit(type, s, h))
            return 0;
        double v = sigma * Math.sqrt(t);
        double mu = (r - q - sigma * sigma / 2) / (sigma * sigma);
        double eta = type.isDown() ? 1 : -1;
        double x2 = Math.log(s / h) / v + mu * v;
        double y2 = Math.log(h / s) / v + mu * v;
        return Math.exp(-r * t) * (Normal.cdf(eta * x2) - Math.pow(h / s, 2 * mu) * Normal.cdf(eta * y2));
    }
}
