/*
 * Compares each result of the Bjerksund-Stensland pricer with the same pricer wrapped in
 * finite-difference derivatives, and fails when the largest error for a result exceeds a bound set
 * by that result's total derivative order.
 */
package com.fenvetro.options.pricing;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import junit.framework.TestCase;

public class BjerksundStenslandFDPrecisionTest extends TestCase {
    public void testPrecision() {
        List<VanillaParamsDifferenceReport.Difference> diffs = VanillaParamsDifferenceReport.getDifferences(
                new BjerksundStenslandPricing(), new FiniteDifferenceDerivativePricing(new BjerksundStenslandPricing()),
                new HashSet<>(Arrays.asList(PricingResultEnum.values())));
        for (VanillaParamsDifferenceReport.Difference d: diffs) {

            double expected;
            // The bounds are 1e-8 for first order and 1e-7 for second order, except DTHETA_DT at
            // 1e-4 and VETA at 1e-6, and 1e-3 for third order; any other order is skipped.
            switch (d.result.totalDerivativeOrder()) {
                case 1:
                    expected = 1e-8;
                    break;
                case 2:
                    if (d.result == PricingResult.DTHETA_DT)
                        expected = 1e-4;
                    else if (d.result == PricingResult.VETA)
                        expected = 1e-6;
                    else
                        expected = 1e-7;
                    break;
                case 3:
                    expected = 1e-3;
                    break;
                default:
                    continue;
            }
            if (d.maxError > expected)
                fail(d + ", expected error " + expected);
        }
    }
}
