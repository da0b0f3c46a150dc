/*
 * Computes historic volatility of the same ten prices twice, once over returns and once over raw
 * prices. Each result is compared with a stored value to a relative 1e-9.
 */
package com.fenvetro.options.util;

import org.junit.Assert;
import org.junit.Test;

public class HistoricVolatilityTest {

    private static double EPS = 1e-9;

    @Test
    public void calculateHistoricVolatility() {
        // T is set to the number of prices in the array.
        int T = 10;
        double[] price = new double[]{12, 23, 61, 32, 54, 12, 15, 61, 73, 56};
        {
            double result = HistoricVolatility.calculateHistoricVolatility(
                    T, price, HistoricVolatility.VolatilityBase.RETURNS);
            Assert.assertTrue(MathUtil.relativelyEquals(result, 2.7801634396672847, EPS));
        }
        {
            double result = HistoricVolatility.calculateHistoricVolatility(
                    T, price, HistoricVolatility.VolatilityBase.PRICES);
            Assert.assertTrue(MathUtil.relativelyEquals(result, 74.3034319530397, EPS));
        }
    }
}
