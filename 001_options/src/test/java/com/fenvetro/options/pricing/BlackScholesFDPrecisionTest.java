/*
 * Compares BlackScholesPricing's analytic results with FiniteDifferenceDerivativePricing wrapped
 * around another BlackScholesPricing, for every PricingResultEnum value.
 * VanillaParamsDifferenceReport collects the differences, and each maxError must stay under a
 * bound chosen by the result's total derivative order.
 */
package com.fenvetro.options.pricing;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import junit.framework.TestCase;

public class BlackScholesFDPrecisionTest extends TestCase {

    public void testPrecision() {
        List<VanillaParamsDifferenceReport.Difference> diffs = VanillaParamsDifferenceReport.getDifferences(new BlackScholesPricing(), new FiniteDifferenceDerivativePricing(new BlackScholesPricing()), new HashSet<PricingResult>(Arrays.asList(PricingResultEnum.values())));
        for (VanillaParamsDifferenceReport.Difference diff : diffs) {
            int order = diff.result.totalDerivativeOrder();
            double expected;
            // Bounds by total derivative order: order 1 allows 1e-8, order 3 allows 1e-3, and
            // order 2 allows 1e-7, except DTHETA_DT at 1e-4 and VETA at 1e-6. Results of any other
            // order, such as 0, are skipped by continue.
            switch (order) {
            case 1:
                expected = 1e-8;
                break;
            case 2:
                if (diff.result == PricingResult.DTHETA_DT) {
                    expected = 1e-4;
                } else if (diff.result == PricingResult.VETA) {
                    expected = 1e-6;
                } else {
                    expected = 1e-7;
                }
                break;
            case 3:
                expected = 1e-3;
                break;
            default:
                continue;
            }
            if (diff.maxError > expected)
                fail(diff + ", expected error " + expected);
        }
    }
}
