package com.fenvetro.options.util;

import com.fenvetro.options.pricing.BarrierType;
import com.fenvetro.options.pricing.BjerksundStenslandPricing;
import com.fenvetro.options.pricing.BlackScholesPricing;
import com.fenvetro.options.pricing.BlackScholesUniversalPricing;
import com.fenvetro.options.pricing.MertonReinerRubinsteinBarrierPricing;
import com.fenvetro.options.pricing.OptionPayoff;
import com.fenvetro.options.pricing.OptionStyle;
import com.fenvetro.options.pricing.UniversalParams;
import com.fenvetro.options.pricing.VanillaBarrierOptionParams;
import com.fenvetro.options.pricing.VanillaParams;

/**
 * One-call prices of common options and option strategies: each builds the params and prices
 * them with the library's pricings. Arguments are the underlying price S, the volatility sigma,
 * the interest rate r, the dividend yield q, the expiration t in years and the strike K, followed
 * by what the option adds.
 */
public final class PricingAdapter {
    private PricingAdapter() {
    }

    public static double priceVanillaEuropeanOption(double s, double sigma, double r, double q, double t, double k,
        OptionPayoff payoff)
    {
        return new BlackScholesPricing().computePrice(vanilla(s, sigma, r, q, t, k, payoff));
    }

    public static double priceVanillaAmericanOption(double s, double sigma, double r, double q, double t, double k,
        OptionPayoff payoff)
    {
        VanillaParams params = vanilla(s, sigma, r, q, t, k, payoff);
        params.setStyle(OptionStyle.AMERICAN);
        return new BjerksundStenslandPricing().computePrice(params);
    }

    /**
     * A call and a put at the same strike.
     */
    public static double priceStraddleEuropeanOption(double s, double sigma, double r, double q, double t, double k) {
        return priceVanillaEuropeanOption(s, sigma, r, q, t, k, OptionPayoff.CALL) +
            priceVanillaEuropeanOption(s, sigma, r, q, t, k, OptionPayoff.PUT);
    }

    /**
     * A call at the strike k1 and a put at the strike k2.
     */
    public static double priceStrangleEuropeanOption(double s, double sigma, double r, double q, double t,
        double k1, double k2)
    {
        return priceVanillaEuropeanOption(s, sigma, r, q, t, k1, OptionPayoff.CALL) +
            priceVanillaEuropeanOption(s, sigma, r, q, t, k2, OptionPayoff.PUT);
    }

    /**
     * A put bought at the strike k2 and a call sold at the strike k1.
     */
    public static double priceShortRiskReversalEuropeanOption(double s, double sigma, double r, double q, double t,
        double k1, double k2)
    {
        return priceVanillaEuropeanOption(s, sigma, r, q, t, k2, OptionPayoff.PUT) -
            priceVanillaEuropeanOption(s, sigma, r, q, t, k1, OptionPayoff.CALL);
    }

    /**
     * The opposite position of the short risk reversal.
     */
    public static double priceLongRiskReversalEuropeanOption(double s, double sigma, double r, double q, double t,
        double k1, double k2)
    {
        return -priceShortRiskReversalEuropeanOption(s, sigma, r, q, t, k1, k2);
    }

    /**
     * An option bought at the strike k1 and one sold at the strike k2.
     */
    public static double priceEuropeanOptionSpread(double s, double sigma, double r, double q, double t,
        double k1, double k2, OptionPayoff payoff)
    {
        return priceVanillaEuropeanOption(s, sigma, r, q, t, k1, payoff) -
            priceVanillaEuropeanOption(s, sigma, r, q, t, k2, payoff);
    }

    /**
     * An option bought with the expiration t1 and one sold with the expiration t2.
     */
    public static double priceEuropeanOptionCalendarSpread(double s, double sigma, double r, double q,
        double t1, double t2, double k, OptionPayoff payoff)
    {
        return priceVanillaEuropeanOption(s, sigma, r, q, t1, k, payoff) -
            priceVanillaEuropeanOption(s, sigma, r, q, t2, k, payoff);
    }

    /**
     * A barrier option whose cash rebate is paid when the barrier is hit.
     */
    public static double priceSingleBarrierOptionAmericanRebate(double s, double sigma, double r, double q, double t,
        double k, OptionPayoff payoff, double barrier, BarrierType barrierType, double rebate)
    {
        return new MertonReinerRubinsteinBarrierPricing().computePrice(
            barrier(vanilla(s, sigma, r, q, t, k, payoff), barrier, barrierType, rebate));
    }

    /**
     * A barrier option whose cash rebate is paid at expiration.
     */
    public static double priceSingleBarrierOptionEuropeanRebate(double s, double sigma, double r, double q, double t,
        double k, OptionPayoff payoff, double barrier, BarrierType barrierType, double rebate)
    {
        MertonReinerRubinsteinBarrierPricing pricing = new MertonReinerRubinsteinBarrierPricing();
        pricing.setRebateAtExpiry(true);
        return pricing.computePrice(barrier(vanilla(s, sigma, r, q, t, k, payoff), barrier, barrierType, rebate));
    }

    /**
     * An option with the barrier 2 stacked on the barrier 1, and a cash rebate paid at expiration.
     */
    public static double priceDoubleBarrierOptionEuropeanRebate(double s, double sigma, double r, double q, double t,
        double k, OptionPayoff payoff, double barrier1, BarrierType barrierType1, double barrier2,
        BarrierType barrierType2, double rebate)
    {
        VanillaParams params = vanilla(s, sigma, r, q, t, k, payoff);
        UniversalParams inner = barrier(params, barrier1, barrierType1, 0);
        UniversalParams outer = barrier(params, barrier2, barrierType2, rebate);
        ((VanillaBarrierOptionParams) outer.getOption()).setBase(inner.getOption());
        return new BlackScholesUniversalPricing().computePrice(outer);
    }

    private static VanillaParams vanilla(double s, double sigma, double r, double q, double t, double k,
        OptionPayoff payoff)
    {
        VanillaParams params = new VanillaParams();
        params.setUnderlying(s);
        params.setVolatility(sigma);
        params.setInterestRate(r);
        params.setDividendYield(q);
        params.setExpiration(t);
        params.setStrike(k);
        params.setPayoff(payoff);
        return params;
    }

    /**
     * The barrier option on the vanilla params, which it reads the option values from.
     */
    private static UniversalParams barrier(VanillaParams vanilla, double barrier, BarrierType barrierType,
        double rebate)
    {
        VanillaBarrierOptionParams option = new VanillaBarrierOptionParams();
        option.setBase(vanilla);
        option.setBarrier(barrier);
        option.setBarrierType(barrierType);
        option.setCashRebate(rebate);
        return new UniversalParams(vanilla, option);
    }
}
