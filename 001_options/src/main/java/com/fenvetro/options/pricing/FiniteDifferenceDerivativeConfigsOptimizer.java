/*
 * Tunes the finite-difference scale and step size of each pricing variable so that derivatives
 * from a finite-difference wrapper around the objective pricing come as close as possible to the
 * reference pricing. main builds both pricings and the result set, and go alternates scans with
 * local searches. The inner Optimizer scans parameter points and keeps the largest error, go takes
 * the variables of the worst result, and checkRec tries the neighboring table entries of scale and
 * step for them, keeping the best. Variables that no neighbor improves join cannotImproveSet and
 * drop out of later scans, and the run ends once a scan finds no result left to measure.
 */
package com.fenvetro.options.pricing;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public class FiniteDifferenceDerivativeConfigsOptimizer {
    /**
     * Ten multipliers per factor of ten, each about 1.25 times the one before, so both tables grow
     * roughly geometrically.
     */
    private static final int[] MULS = {10, 13, 16, 20, 25, 32, 40, 50, 63, 79};
    private static final double[] STEP_DIVS = {1e8, 1e7, 1e6, 1e5, 1e4, 1e3, 100, 1};
    private static final double[] SCALE_DIVS = {1e3, 1e2, 10, 1, .1};
    /**
     * Filled block by block from the largest divisor down, giving 80 ascending values from 10/1e8
     * = 1e-7 to 79/1 = 79; the ascending order matters because curIndex binary-searches this
     * array.
     */
    private static final double[] STEPS = new double[MULS.length * STEP_DIVS.length];
    private static final double[] SCALES;
    static {
        int k = 0;
        for (double step_div : STEP_DIVS)
            for (double mul : MULS)
                STEPS[k++] += mul / step_div;
        // Built the same way as STEPS: 50 ascending values from 10/1e3 = 0.01 to 79/0.1 = 790.
        SCALES = new double[MULS.length * SCALE_DIVS.length];
        k = 0;
        for (double scale_div : SCALE_DIVS)
            for (double mul : MULS)
                SCALES[k++] += mul / scale_div;
    }

    // ========== Instance Data ==========

    private final Set<PricingResult> results;
    Optimizer opt;
    /**
     * Variables that no neighboring config improved; the set only grows, and processParams skips
     * every result that depends on one of them.
     */
    Set<PricingVariable> cannotImproveSet = new HashSet<PricingVariable>();

    /**
     * The variables being tuned this round; checkRec handles vars[i] at recursion depth i.
     */
    PricingVariable[] vars;
    /**
     * Worst result and errors of the best scan seen so far; checkRec compares each candidate
     * against them and updateCur refreshes them when a candidate is accepted.
     */
    PricingResult curValue;
    double curError, curError2, curError1;
    String curReport;
    FiniteDifferenceConfigs curConfigs;

    // ========== Constructor and Instance Methods ==========

    private FiniteDifferenceDerivativeConfigsOptimizer(Pricing reference, Pricing objective, Set<PricingResult> results) {
        opt = new Optimizer(reference, objective);
        this.results = new LinkedHashSet<PricingResult>(results);
        // A result the reference cannot produce would have nothing to be compared against, so such
        // results are dropped here.
        this.results.retainAll(reference.computesResults());
    }

    private void go() {
        opt.invoke();
        updateCur();
        for (;;) {
            System.out.println(curReport);
            // This set is not empty after removeAll, because processParams skips any result with a
            // variable in cannotImproveSet, so the worst result's variables are all still open.
            Set<PricingVariable> varSet = curValue.derivesWithRespect();
            varSet.removeAll(cannotImproveSet);
            System.out.print("Improving on " + varSet + " ");
            assert !varSet.isEmpty();
            vars = varSet.toArray(new PricingVariable[varSet.size()]);
            // Stays null unless checkRec accepts a candidate, which is how the loop recognizes a
            // round without improvement.
            curConfigs = null;
            checkRec(0, true);
            System.out.println();
            if (curConfigs == null) {
                cannotImproveSet.addAll(varSet);
                System.out.println("=== Cannot improve " + cannotImproveSet + " ===");
                // Rescan without the given-up variables; the worst result can now be one that
                // depends on other variables.
                opt.invoke();
                updateCur();
                if (!opt.nonEmpty)
                    break;
                continue;
            }
            // checkRec puts each variable's original config back before returning, so the kept
            // configs must be set here for the next round to start from them.
            opt.fdObjective.setFiniteDifferenceConfigs(curConfigs);
        }
    }

    private void updateCur() {
        curValue = opt.maxErrorValue;
        curError = opt.maxError;
        curError2 = opt.maxError2;
        curError1 = opt.maxError1;
        curReport = opt.report();
    }

    private void checkRec(int varIndex, boolean isCenter) {
        // Leaf of the recursion: every variable in vars has a trial config set. With n variables
        // there are up to 9^n combinations, for example 81 for two; the one with every index
        // unchanged is skipped, leaving 80 scans.
        if (varIndex >= vars.length) {
            if (isCenter)
                return; // don't check the center of the matrix (already computed)
            opt.invoke();
            System.out.print(".");
            // A candidate is accepted only if the overall error drops and the order-2 and order-1
            // maxima stay below 110% of their current values; a maximum of -1 (no result of that
            // order asked for) blocks nothing. curError moves with each acceptance, so the kept
            // candidate is the best of the neighborhood.
            if (opt.maxError < curError && opt.maxError2 < 1.1 * Math.abs(curError2) && opt.maxError1 < 1.1 * Math.abs(curError1)) {
                updateCur();
                curConfigs = opt.fdObjective.getFiniteDifferenceConfigs();
            }
            return;
        }
        PricingVariable var = vars[varIndex];
        double[] varRange = VanillaParamsScanner.RANGES.get(var);
        FiniteDifferenceConfig config = opt.fdObjective.getFiniteDifferenceConfig(var);
        // Both current values must be exact entries of the tables, because binarySearch compares
        // doubles exactly.
        int kScale = curIndex(SCALES, config.minScale());
        int kWidth = curIndex(STEPS, config.stepSize());
        for (int iScale = kScale - 1; iScale <= kScale + 1; iScale++) {
            if (iScale < 0 || iScale >= SCALES.length)
                continue;
            double newScale = SCALES[iScale];
            // A new scale outside the variable's range from VanillaParamsScanner.RANGES is
            // skipped; the current scale is kept even if it lies outside, so the unchanged center
            // can still be reached.
            if (iScale != kScale && (newScale < varRange[0] || newScale > varRange[varRange.length - 1]))
                continue;
            for (int iWidth = kWidth - 1; iWidth <= kWidth + 1; iWidth++) {
                if (iWidth < 0 || iWidth >= STEPS.length)
                    continue;
                double newWidth = STEPS[iWidth];
                opt.fdObjective.setFiniteDifferenceConfig(var,
                    new FiniteDifferenceConfig(config.scheme(), config.nPoints(), newScale, newWidth));
                // The child counts as the center only when this variable and every variable before
                // it kept both indices.
                checkRec(varIndex + 1, isCenter && iWidth == kWidth && iScale == kScale);
            }
        }
        // Restores this variable, so that sibling branches at the caller's level vary only their
        // own variable away from the original config.
        opt.fdObjective.setFiniteDifferenceConfig(var, config);
    }

    private int curIndex(double[] xs, double x) {
        // binarySearch returns a negative insertion point when x is not an entry; the assert
        // catches that only when assertions are enabled.
        int k = Arrays.binarySearch(xs, x);
        assert k >= 0;
        return k;
    }

    // ========== Helper Classes ==========

    private class Optimizer extends VanillaParamsScanner {
        final Pricing reference;
        final FiniteDifferenceDerivativePricing fdObjective;

        double maxError;
        double maxError2;
        double maxError1;
        PricingResult maxErrorValue;
        PricingResult maxError2Value;
        PricingResult maxError1Value;
        VanillaParams maxErrorParams = new VanillaParams();
        long time;
        boolean nonEmpty;

        Optimizer(Pricing reference, Pricing objective) {
            this.reference = reference;
            fdObjective = new FiniteDifferenceDerivativePricing(objective);
        }

        /**
         * The maxima start at -1 so that the first error, which is never negative, replaces them;
         * nonEmpty shows whether any result was measured at all. maxErrorValue is not reset, so
         * after an empty scan it still holds the previous worst result.
         */
        void invoke() {
            maxError = -1;
            maxError1 = -1;
            maxError2 = -1;
            nonEmpty = false;
            time = System.currentTimeMillis();
            scan();
            time = System.currentTimeMillis() - time;
        }

        @Override
        protected void processParams() {
            reference.computePrice(p);
            fdObjective.computePrice(p);
            outer: for (PricingResult value : results) {
                if (value.totalDerivativeOrder() == 0 || value.derivesFrom() != PricingResult.PRICE)
                    continue; // only derivatives
                // Results by expiration are skipped below 0.01 years; the other results of the
                // point are still measured.
                if (value.partialDerivativeOrder(PricingVariable.EXPIRATION) > 0 && p.getExpiration() < 0.01)
                    continue;
                // A result is skipped as a whole if any of its variables has been given up, so its
                // error cannot steer a new round.
                for (PricingVariable var : value.derivesWithRespect()) {
                    if (cannotImproveSet.contains(var))
                        continue outer;
                }
                nonEmpty = true;
                double referenceValue = reference.get(value);
                double fdValue = fdObjective.get(value);
                // The error is absolute when |reference| is at most 1 and relative above that:
                // reference 50 with 50.5 gives 0.5/50 = 0.01, and reference 0.2 with 0.21 also
                // gives 0.01.
                double error = Math.abs(fdValue - referenceValue);
                if (Math.abs(referenceValue) > 1)
                    error = error / Math.abs(referenceValue);
                if (error > maxError) {
                    maxError = error;
                    maxErrorValue = value;
                    maxErrorParams.setParams(p);
                }
                // A result of order 1 also counts toward maxError2 and maxError, so maxError1 <=
                // maxError2 <= maxError after each scan.
                if (value.totalDerivativeOrder() <= 2 && error > maxError2) {
                    maxError2 = error;
                    maxError2Value = value;
                }
                if (value.totalDerivativeOrder() <= 1 && error > maxError1) {
                    maxError1 = error;
                    maxError1Value = value;
                }
            }
        }

        /**
         * The *Value fields start null, so at least one result must have been recorded before the
         * first call; e2 and e1 stay null where no result of order 2 or 1 was asked for. Locale.US
         * fixes '.' as the decimal mark and ',' as the grouping mark.
         */
        public String report() {
            return String.format(Locale.US, "error=%12.10f [%15s], derivative e2=%12.10f [%15s] e1=%12.10f [%15s] (%,d ms)" +
                " %s on params %s",
                maxError, maxErrorValue.toFormulaString(false),
                maxError2, maxError2Value == null ? null : maxError2Value.toFormulaString(false),
                maxError1, maxError1Value == null ? null : maxError1Value.toFormulaString(false),
                time, fdObjective.getFiniteDifferenceConfigs(), maxErrorParams);
        }
    }

    // ========== Main ==========

    public static void main(String[] args) {
        // Two pricing names and an optional result list are required; any other count prints the
        // usage, listing every pricing type except UNKNOWN.
        if (args.length < 2 || args.length > 3) {
            System.err.format("Usage: java %s <reference-impl> <objective-impl> [<results>]%n",
                FiniteDifferenceDerivativeConfigsOptimizer.class.getName());
            System.err.println("Where <*-impl> is one of:");
            for (PricingTypeEnum type : PricingTypeEnum.values()) {
                if (type == PricingTypeEnum.UNKNOWN)
                    continue;
                System.err.println("  '" + type.toString() + "' or '" + type.name() + "'");
            }
            System.err.println("Use '*' for all results.");
            return;
        }
        Pricing reference = VanillaParamsDifferenceReport.createVanillaPricing(args[0]);
        Pricing objective = VanillaParamsDifferenceReport.createVanillaPricing(args[1]);
        // Without a third argument every result is measured.
        Set<PricingResult> results = VanillaParamsScanner.parseResults(args.length >= 3 ? args[2] : "*");
        new FiniteDifferenceDerivativeConfigsOptimizer(reference, objective, results).go();
    }
}
