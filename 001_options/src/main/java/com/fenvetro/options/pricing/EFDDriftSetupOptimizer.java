/*
 * Tries every pair of Drift values for the finite-difference pricer's offset and remove settings
 * and scores each pair against Black-Scholes over the five results in RESULTS. check() reads both
 * settings back from the shared pr, so go() must set them before each call. A pair's score is the
 * largest RMSE among its compared results. Reports are printed as they are produced, then again
 * sorted by score, followed by the best pair.
 */
package com.fenvetro.options.pricing;

import com.fenvetro.options.pricing.ExplicitFiniteDifferencePricing.Drift;
import com.fenvetro.options.pricing.VanillaParamsDifferenceReport.Difference;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class EFDDriftSetupOptimizer {

    public static final Set<PricingResult> RESULTS =
        Stream.of(PricingResult.TIME_VALUE, PricingResult.PRICE, PricingResult.DELTA, PricingResult.GAMMA, PricingResult.THETA)
            .collect(Collectors.toSet());

    public static void main(String[] args) {
        new EFDDriftSetupOptimizer().go();
    }

    VanillaParams p = new VanillaParams();
    ExplicitFiniteDifferencePricing pr = new ExplicitFiniteDifferencePricing();
    BlackScholesPricing bs = new BlackScholesPricing();

    List<Result> results = new ArrayList<>();

    Drift bestOffset;
    Drift bestRemove;
    /**
     * Starts at the largest double so the first finite score becomes the best; a NaN score never
     * passes the strict less-than test.
     */
    double bestRMSE = Double.MAX_VALUE;

    private void go() {
        System.out.println("Optimizing EFD drift setup parameters");
        for (Drift offset: Drift.values())
            for (Drift remove: Drift.values()) {
                pr.setOffsetDrift(offset);
                pr.setRemoveDrift(remove);
                check();
            }
        System.out.println("--- Done ---");
        results.stream()
            .sorted(Comparator.comparing(r -> r.rmse))
            .forEach(System.out::println);
        System.out.println("------------");
        System.out.printf("BEST OVERALL: offset=%s remove=%s%n", bestOffset, bestRemove);
    }

    private void check() {
        // Optional.get throws NoSuchElementException if getDifferences returns an empty list.
        List<Difference> diffs = VanillaParamsDifferenceReport.getDifferences(bs, pr, RESULTS);
        // The worst case is the compared result with the largest RMSE.
        Difference worst = diffs.stream().max(Comparator.comparing(Difference::rootMeanSquareError)).get();
        String report = String.format(Locale.US,
            "RMSE=%6.2e offset=%20s remove=%20s | WORST CASE DETAILS: %s", worst.rootMeanSquareError(),
            pr.getOffsetDrift(), pr.getRemoveDrift(), worst);
        results.add(new Result(report, worst.rootMeanSquareError()));
        System.out.println(report);
        // Strict comparison: on a tie the pair reached first in Drift.values() order stays best.
        if (worst.rootMeanSquareError() < bestRMSE) {
            bestRMSE = worst.rootMeanSquareError();
            bestOffset = pr.getOffsetDrift();
            bestRemove = pr.getRemoveDrift();
        }
    }

    /**
     * Pairs each printed report with its score so go() can sort on the number but print the text.
     */
    private class Result {
        String report;
        double rmse;

        public Result(String report, double rmse) {
            this.report = report;
            this.rmse = rmse;
        }

        @Override
        public String toString() {
            return report;
        }
    }

}
