/*
 * Compares two vanilla option pricing implementations over every parameter combination that
 * VanillaParamsScanner enumerates, and prints error statistics for each result. main turns the two
 * implementation names and an optional result list into Pricing objects and a result set.
 * getDifferences then runs two scans in order: a Counter pass that only counts combinations, then
 * a Scanner pass that uses that count for percentage progress. For each combination, the Scanner
 * prices with both implementations and folds the error into one Difference per requested result.
 * Differences with at least one sample are printed sorted by RMSE, or by max error when the useMax
 * system property is set.
 */
package com.fenvetro.options.pricing;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

public class VanillaParamsDifferenceReport {

    /**
     * Results that differentiate by expiration are not compared at expirations below this
     * threshold.
     */
    private static final double MIN_EXPIRATION_FOR_DT = 0.01;

    /**
     * Boolean.getBoolean is true only when the system property is exactly "true" (for example
     * -DuseRefScale=true). It turns on the vicinity-based error scale and adds refScale to each
     * printed line.
     */
    private static final boolean USE_REF_SCALE = Boolean.getBoolean("useRefScale");

    private static final boolean USE_MAX = Boolean.getBoolean("useMax"); // sort by max not by RMSE

    /**
     * Ascending order, so the smallest errors print first and the worst result is the last line.
     */
    private static final Comparator<Difference> COMPARATOR = Comparator.comparing(d -> USE_MAX ? d.maxError : d.rootMeanSquareError());

    public static void main(String[] args) {
        // Any argument count other than two or three prints usage. Every type except UNKNOWN is
        // listed under both spellings that createVanillaPricing accepts.
        if (args.length < 2 || args.length > 3) {
            System.err.println("Usage: java " + VanillaParamsDifferenceReport.class.getName() + " <reference-impl> <objective-impl> [<results>]");
            System.err.println("Where <*-impl> is one of:");
            for (PricingTypeEnum type : PricingTypeEnum.values())
                if (type != PricingTypeEnum.UNKNOWN) {
                    System.err.println("  '" + type.toString() + "' or '" + type.name() + "'");
                }
            return;
        }

        Pricing reference = createVanillaPricing(args[0]);
        Pricing objective = createVanillaPricing(args[1]);
        // When the third argument is omitted, "*" is passed to parseResults.
        Set<PricingResult> results = VanillaParamsScanner.parseResults(args.length >= 3 ? args[2] : "*");

        System.out.println("Comparing " + reference.type() + " and " + objective.type()
            + " for " + VanillaParamsScanner.PAYOFFS + " " + VanillaParamsScanner.STYLE + " options on " + results);
        List<Difference> diffs = getDifferences(reference, objective, results);
        // Results that never got a comparable sample (all skipped because of NaN or short
        // expiration) are dropped, so they don't print as zero error.
        diffs.stream().filter(d -> d.count > 0).sorted(COMPARATOR).forEach(System.out::println);
    }

    /**
     * Matches case-insensitively against either the display string or the enum constant name.
     * Lowercasing with Locale.US keeps the match independent of the default locale. A name that
     * matches nothing throws IllegalArgumentException.
     */
    public static Pricing createVanillaPricing(String s) {
        s = s.toLowerCase(Locale.US);
        for (PricingTypeEnum type : PricingTypeEnum.values())
            if (type != PricingTypeEnum.UNKNOWN &&
                (s.equals(type.toString().toLowerCase(Locale.US)) || s.equals(type.name().toLowerCase(Locale.US))))
                return type.createPricing();
        throw new IllegalArgumentException("Unknown pricing type '" + s + "'");
    }

    public static List<Difference> getDifferences(Pricing reference, Pricing objective, Set<PricingResult> results) {
        // The first pass only counts combinations, because the Scanner needs the total before it
        // starts in order to compute percent done.
        Counter counter = new Counter();
        counter.scan();
        System.out.println("Analyzing " + counter.totalCount + " options over " + VanillaParamsScanner.rangesString());
        Scanner scanner = new Scanner(reference, objective, results, counter.totalCount);
        scanner.scan();
        System.out.println();
        return scanner.diffs;
    }

    /**
     * Accumulates the statistics for one result across all scanned combinations. maxError starts
     * at -1, so the first counted error (always at least 0) becomes the worst case and fills
     * worstCase, worstValue0 and referenceScale.
     */
    public static class Difference {
        final PricingResult result;
        final PricingType factory0;

        double maxError;
        String worstCase;
        double worstValue0;
        double referenceScale;
        double sumSqError;
        int count;

        public Difference(PricingResult result, PricingType factory0) {
            this.result = result;
            this.factory0 = factory0;
            maxError = -1;
        }

        @Override
        public String toString() {
            String rs = USE_REF_SCALE ? String.format(Locale.US, ", refScale=%5.2f", referenceScale) : "";
            return String.format(Locale.US, "%13s = %-20s RMSE = %6.2e max = %6.2e (%12.10f) | max error from %s value %20.15f" + rs + " at %s",
                result, result.toFormulaString(false), rootMeanSquareError(), maxError, maxError, factory0, worstValue0, worstCase);
        }

        /**
         * Returns 0 when no samples were counted, instead of dividing by zero.
         */
        public double rootMeanSquareError() {
            return count == 0 ? 0 : Math.sqrt(sumSqError / count);
        }
    }

    private static class Counter extends VanillaParamsScanner {
        int totalCount;

        protected void processParams() {
            totalCount++;
        }
    }

    private static class Scanner extends VanillaParamsScanner {
        private final Pricing reference;
        private final Pricing referenceVicinityPricing;
        private final Pricing objective;
        private final VanillaParams pRef = new VanillaParams();
        private final List<Difference> diffs;
        private final int totalCount;

        private int curCount;
        private int curPercent;

        public Scanner(Pricing reference, Pricing objective, Set<PricingResult> results, int totalCount) {
            this.reference = reference;
            // A separate instance of the reference type is used for vicinity pricing, so those
            // extra evaluations don't overwrite the values in reference that update still reads
            // for later results of the same combination.
            referenceVicinityPricing = reference.type().createPricing();
            this.objective = objective;
            this.totalCount = totalCount;
            diffs = results.stream().map(result -> new Difference(result, reference.type()))
                .collect(Collectors.toList());
        }

        @Override
        protected void processParams() {
            curCount++;
            // The long cast keeps curCount * 100 from overflowing int on large scans. Example:
            // with 250 total, combination 5 gives 2%. A dot is printed on each change of percent,
            // and a label at every multiple of 10.
            int percentDone = (int)((long)curCount * 100 / totalCount);
            if (percentDone != curPercent) {
                curPercent = percentDone;
                System.out.print(".");
                if (percentDone % 10 == 0)
                    System.out.print(percentDone + "%");
            }
            // Each implementation prices the current combination once, and every Difference then
            // reads its own result from those computed values.
            reference.computePrice(p);
            objective.computePrice(p);
            diffs.forEach(this::update);
        }

        private void update(Difference d) {
            if (d.result.partialDerivativeOrder(PricingVariable.EXPIRATION) > 0 && p.getExpiration() < MIN_EXPIRATION_FOR_DT)
                return;
            double value0 = reference.get(d.result);
            if (Double.isNaN(value0))
                return;
            double value1 = objective.get(d.result);
            if (Double.isNaN(value1))
                return;
            // Error is relative when the scale exceeds 1, and absolute otherwise. Example:
            // reference 50 and objective 50.5 give 0.5 / 50 = 0.01, while reference 0.2 and
            // objective 0.25 stay at 0.05.
            double error = Math.abs(value1 - value0);
            double referenceScale = Math.max(Math.abs(value0), getMaxAbsValueAtVicinity(d.result));
            if (referenceScale > 1)
                error /= referenceScale;
            d.count++;
            d.sumSqError += error * error;
            if (error > d.maxError) {
                d.maxError = error;
                d.worstCase = p.toString();
                d.worstValue0 = value0;
                d.referenceScale = referenceScale;
            }
        }

        /**
         * Returns 0 for order-zero results or when the flag is off, which leaves the scale as just
         * |value0|.
         */
        private double getMaxAbsValueAtVicinity(PricingResult result) {
            if (result.totalDerivativeOrder() == 0 || !USE_REF_SCALE)
                return 0;
            pRef.setParams(p);
            return getMaxAbsRec(result, PricingVariable.values(), 0);
        }

        /**
         * Recursively sets each variable in turn to x - delta and x + delta, and prices at each
         * leaf. That is 2^n evaluations per call for n variables, and the unshifted point itself
         * is not evaluated. Each level overwrites its own variable before recursing, so every leaf
         * sees a complete shifted combination.
         */
        private double getMaxAbsRec(PricingResult result, PricingVariable[] vars, int i) {
            if (i >= vars.length) {
                referenceVicinityPricing.computePrice(pRef);
                return Math.abs(referenceVicinityPricing.get(result));
            }
            double max = 0;
            PricingVariable var = vars[i];
            double x = p.get(var);
            FiniteDifferenceConfig cfg = reference.getFiniteDifferenceConfigs().getConfig(var);

            // The shift spans nPoints steps of stepSize, scaled by |x| with minScale as a floor.
            // Example: nPoints 2, stepSize 0.001 and x = 100 give 0.2.
            double delta = cfg.nPoints() * cfg.stepSize() * Math.max(cfg.minScale(), Math.abs(x));

            pRef.set(var, x - delta);
            max = Math.max(max, getMaxAbsRec(result, vars, i + 1));
            pRef.set(var, x + delta);
            max = Math.max(max, getMaxAbsRec(result, vars, i + 1));
            return max;
        }
    }
}
