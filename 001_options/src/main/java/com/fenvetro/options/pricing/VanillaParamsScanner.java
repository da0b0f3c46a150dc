/*
 * Walks every combination of pricing-parameter values on fixed grids, filling one shared
 * VanillaParams and calling the subclass hook processParams once per combination and payoff. The
 * payoff list, exercise style, upper bound on sigma*sqrt(t) and whether dividend yield is forced
 * to zero are read from system properties once, at class load. scanRec recurses through PARAMS in
 * order, setting one variable per depth. At full depth it drops combinations whose total
 * volatility falls outside [MIN_TOTAL_SIGMA, MAX_TOTAL_SIGMA]. processParams sees values the next
 * step overwrites, so anything kept must be copied out.
 */
package com.fenvetro.options.pricing;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * This is an abstract class to scan over a set of pricing parameters.
 * Scan parameters are set up with <code>-Dpayoffs</code> and other system properties.
 * It iterates over all possible combinations of scan parameters and invokes
 * abstract method {@link #processParams() processParams()} for each of them.
 *
 */
public abstract class VanillaParamsScanner {

    /**
     * Split on commas with no trimming, so "CALL, PUT" hands " PUT", with its leading space, to
     * valueOf.
     */
    public static final List<OptionPayoff> PAYOFFS = parsePayoffs(System.getProperty("payoffs", "CALL,PUT"));
    public static final OptionStyle STYLE = OptionStyle.valueOf(System.getProperty("style", "EUROPEAN"));

    public static final double[] K = { 100 };
    /**
     * The fractions use a double literal, since 1/52 in integer arithmetic would be 0.
     */
    public static final double[] T = { 0.001, 0.01, 1/52.0, 1/12.0, 1/4.0, 1/2.0, 1, 3 };
    public static final double[] R = { 0, 0.01, 0.05, 0.10 };
    public static final double[] Q = { 0, 0.01, 0.05, 0.10 };
    public static final double[] SIGMA = { 0.1, 0.2, 0.3, 0.6, 1, 3 };
    public static final double[] S = { 25, 50, 80, 90, 100, 110, 120, 150, 200 };

    public static final double MIN_TOTAL_SIGMA = 1e-4;
    /**
     * The check is strict, so with the default 3, sigma 3 at t 1 gives exactly 3 and is kept,
     * while sigma 3 at t 3 gives about 5.196 and is skipped.
     */
    public static final double MAX_TOTAL_SIGMA = Double.parseDouble(System.getProperty("maxTotalSigma", "3"));
    /**
     * Boolean.getBoolean is true only when the property text equals "true", ignoring case.
     */
    public static final boolean ZERO_DIVIDENDS = Boolean.getBoolean("zeroDividends");

    /**
     * scanRec looks up each PARAMS entry here, so a variable without a range makes the for-each
     * over a null array throw.
     */
    public static Map<PricingVariable, double[]> RANGES;
    static {
        RANGES = new HashMap<PricingVariable, double[]>();
        RANGES.put(PricingVariable.STRIKE, K);
        RANGES.put(PricingVariable.EXPIRATION, T);
        RANGES.put(PricingVariable.INTEREST_RATE, R);
        RANGES.put(PricingVariable.DIVIDEND_YIELD, ZERO_DIVIDENDS ? new double[] { 0 } : Q);
        RANGES.put(PricingVariable.VOLATILITY, SIGMA);
        RANGES.put(PricingVariable.UNDERLYING, S);
    }

    /**
     * Array order fixes the nesting, with STRIKE outermost and UNDERLYING innermost. The full grid
     * is 1*8*4*4*6*9 = 6912 combinations before filtering, each run for every payoff.
     */
    public static PricingVariable[] PARAMS = {
        PricingVariable.STRIKE,
        PricingVariable.EXPIRATION,
        PricingVariable.INTEREST_RATE,
        PricingVariable.DIVIDEND_YIELD,
        PricingVariable.VOLATILITY,
        PricingVariable.UNDERLYING
    };

    /**
     * Each comma-separated item becomes a regex, with '*' turned into ".*", lowercased on both
     * sides. An item matches against either the result name or its formula string, so "*" selects
     * every result. Any item matching nothing throws.
     */
    static Set<PricingResult> parseResults(String ss) {
        Set<PricingResult> results = new HashSet<PricingResult>();
        for (String s : ss.split(",")) {
            // Other regex metacharacters keep their meaning, because only '*' is rewritten.
            Pattern p = Pattern.compile(s.toLowerCase(Locale.US).replace("*", ".*"));
            boolean match = false;
            for (PricingResult result : PricingResultEnum.values()) {
                if (p.matcher(result.toString().toLowerCase(Locale.US)).matches() ||
                    p.matcher(result.toFormulaString(false).toLowerCase(Locale.US)).matches())
                {
                    results.add(result);
                    match = true;
                }
            }
            if (!match)
                throw new IllegalArgumentException("Unknown result '" + s + "'");
        }
        // Removal happens after matching, so asking only for these passes the unknown-name check
        // but returns an empty set.
        results.remove(PricingResult.IMPLIED_VOLATILITY);
        results.remove(PricingResult.CARRY_RHO);
        return results;
    }

    /**
     * One instance is reused across the whole scan; each scanRec level overwrites its own variable
     * in place.
     */
    protected final VanillaParams p = new VanillaParams();

    public VanillaParamsScanner() {
        p.setStyle(STYLE);
    }

    public void scan() {
        scanRec(0);
    }

    /**
     * i indexes PARAMS; when i reaches its length, every variable has been set for this
     * combination.
     */
    private void scanRec(int i) {
        if (i >= PARAMS.length) {
            // The filter runs only at the leaf, so excluded combinations are still fully
            // enumerated.
            double totalSigma = p.getVolatility() * Math.sqrt(p.getExpiration());
            if (totalSigma < MIN_TOTAL_SIGMA || totalSigma > MAX_TOTAL_SIGMA)
                return;
            for (OptionPayoff payoff : PAYOFFS) {
                p.setPayoff(payoff);
                processParams();
            }
            return;
        }
        PricingVariable var = PARAMS[i];
        double[] range = RANGES.get(var);
        for (double x : range) {
            p.set(var, x);
            scanRec(i + 1);
        }
    }

    protected abstract void processParams();

    /**
     * Shows only the first and last value of each grid, or one value when the grid has a single
     * entry. Entry order follows HashMap iteration, not PARAMS.
     */
    public static String rangesString() {
        return RANGES.entrySet().stream()
            .map(e -> {
                double[] v = e.getValue();
                return e.getKey() + "=[" + v[0] + (v.length == 1 ? "" : " - " + v[v.length - 1]) + "]";
            })
            .collect(Collectors.joining(", ")) +
            ", sigma*sqrt(t)=[" + MIN_TOTAL_SIGMA + " - " + MAX_TOTAL_SIGMA + "]";
    }

    private static List<OptionPayoff> parsePayoffs(String payoffs) {
        return Stream.of(payoffs.split(","))
            .map(OptionPayoff::valueOf)
            .collect(Collectors.toList());
    }

}
