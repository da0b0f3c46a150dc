/*
 * For each volatility in the scanner's range, prices a one-year at-the-money European call with
 * zero rates. For grid sizes from 10^3 to 10^8 it searches for the sigma multiple r that gives the
 * smallest worst-case relative error against Black-Scholes. It then fits the line r = a +
 * b·log10(N). All steps share p and pr: setRange writes the pricer's log-price range override, and
 * errAtRange moves the underlying and restores it.
 */
package com.fenvetro.options.pricing;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Utility class for optimal selection of the range of underlying values for explicit finite difference method
 */
public class EFDSigmaRangeOptimizer {
    
    private static final double EPS = 1e-8;

    public static void main(String[] args) {
        new EFDSigmaRangeOptimizer().go();
    }
    
    VanillaParams p = new VanillaParams();
    ExplicitFiniteDifferencePricing pr = new ExplicitFiniteDifferencePricing();
    BlackScholesPricing bs = new BlackScholesPricing();

    private void go() {
        for (double vol: VanillaParamsScanner.RANGES.get(PricingVariable.VOLATILITY))
            go(vol);
    }

    private void go(double vol) {
        System.out.println("Optimizing for volatility " + vol);
        
        p.setUnderlying(100);
        p.setStrike(100);
        p.setExpiration(1);
        p.setVolatility(vol);
        p.setInterestRate(0);
        p.setDividendYield(0);
        p.setStyle(OptionStyle.EUROPEAN);
        p.setPayoff(OptionPayoff.CALL);

        System.out.println(p);

        System.out.printf("%5s\t%12s\t%5s\t%12s\t%12s\t%6s%n", "logN", "gridPoints", "r", "bs", "fd", "err");
        List<Double> rs = new ArrayList<>();
        List<Double> ls = new ArrayList<>();
        // Quarter steps are exact in binary, so the loop runs for exactly 21 values: 3.00, 3.25,
        // …, 8.00.
        for (double logN = 3; logN <= 8; logN += 0.25) {
            // Truncates, e.g. 10^3.25 ≈ 1778.28 gives 1778 steps; 10^8 still fits in an int.
            long gridPoints = (int) Math.pow(10, logN);
            pr.setNSteps(gridPoints);
            double r = optRange(1.0, 8.0);
            // optRange leaves pr at its last probe range, so the chosen r is set again before the
            // printed prices are computed.
            setRange(r);
            pr.computePrice(p);
            bs.computePrice(p);
            System.out.printf(Locale.US, "%5.2f\t%12d\t%5.2f\t%.10f\t%.10f\t%.2e%n", logN, gridPoints, r, bs.getPrice(), pr.getPrice(), relativeError());
            ls.add(logN);
            rs.add(r);
        }

        // linear regression of r(logN)
        int n = rs.size();
        double sxy = 0;
        double sx = 0;
        double sy = 0;
        double sx2 = 0;
        for (int i = 0; i < n; i++) {
            sxy += ls.get(i) * rs.get(i);
            sx += ls.get(i);
            sy += rs.get(i);
            sx2 += ls.get(i) * ls.get(i);
        }
        // Least-squares slope (Σxy − ΣxΣy/n)/(Σx² − (Σx)²/n); the intercept printed below is
        // mean(r) − slope·mean(logN).
        double factor = (sxy - sx*sy/n) / (sx2 - sx*sx/n);
        System.out.printf(Locale.US,"Estimated sigmaRange = %.3f + %.3f * log10(N) for volatility %.1f%n", sy/n - factor * sx/n, factor, vol);
        System.out.println();
    }

    private void setRange(double r) {
        double totalSigma = p.getVolatility() * Math.sqrt(p.getExpiration());
        double totalVariance = totalSigma * totalSigma;
        // Range is 2r·σ√T plus σ²T; e.g. vol 0.2, T = 1, r = 4 gives 2·4·0.2 + 0.04 = 1.64.
        pr.setOverrideLogPriceRange(2 * r * totalSigma + totalVariance);
    }

    private double optRange(double r0, double r1) {
        // Ternary search: each pass keeps two thirds of the interval, so [1, 8] needs 11 passes
        // (7·(2/3)^11 ≈ 0.08) and 22 calls to errAtRange.
        while (r1 - r0 > 0.1) {
            double r2 = r0 + (r1 - r0) / 3;
            double r3 = r0 + 2 * (r1 - r0) / 3;
            double e2 = errAtRange(r2);
            double e3 = errAtRange(r3);
            // If the left probe is no worse, the minimum of a unimodal error curve cannot lie
            // beyond r3, so the right third is dropped.
            if (e2 <= e3)
                r1 = r3;
            else
                r0 = r2;
        }
        return (r0 + r1) / 2;
    }

    private double errAtRange(double r) {
        // The price is computed first so that the grid's lowest and highest underlying prices are
        // available for the probes below.
        setRange(r);
        pr.computePrice(p);
        // probe just inside the grid boundaries
        double min = pr.getMinUnderlyingPrice();
        double max = pr.getMaxUnderlyingPrice();
        double cur = p.getUnderlying();
        // Error is the worst of the current underlying and points just inside the lowest and
        // highest grid prices; EPS keeps the probes inside the grid. The underlying is set back
        // afterwards, so that every search step and the printed prices are at the same spot.
        double err = Math.max(errAtPrice(cur), Math.max(errAtPrice(min * (1 + EPS)), errAtPrice(max * (1 - EPS))));
        p.setUnderlying(cur);
        return err;
    }

    /**
     * Moves the underlying to s and reprices with both pricers; the caller must restore the
     * underlying.
     */
    private double errAtPrice(double s) {
        p.setUnderlying(s);
        pr.computePrice(p);
        bs.computePrice(p);
        return relativeError();
    }

    private double relativeError() {
        double bsPrice = bs.getPrice();
        // The denominator is floored at 1, so below a Black-Scholes price of 1 this is an absolute
        // error; e.g. prices 0.02 and 0.01 give 0.01, not 1.0.
        return Math.abs(pr.getPrice() - bsPrice) / Math.max(1.0, Math.abs(bsPrice));
    }
}
