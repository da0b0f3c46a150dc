package com.fenvetro.options.util;

/**
 * Historic volatility of a price series: the sample standard deviation of its log returns (or
 * of the prices themselves), scaled by the square root of the number of periods per year.
 */
public final class HistoricVolatility {

    /** What the standard deviation is taken of. */
    public enum VolatilityBase {
        /** log(p[i] / p[i - 1]) */
        RETURNS,
        /** the prices p[i] */
        PRICES
    }

    private HistoricVolatility() {
    }

    /**
     * @param periodsPerYear number of price periods per year, e.g. 252 for daily prices.
     * @param prices the price series, oldest first.
     * @param base whether returns or prices are measured.
     * @return the sample standard deviation (divisor n - 1) times sqrt(periodsPerYear).
     */
    public static double calculateHistoricVolatility(int periodsPerYear, double[] prices, VolatilityBase base) {
        double[] values;
        if (base == VolatilityBase.RETURNS) {
            values = new double[prices.length - 1];
            for (int i = 1; i < prices.length; i++)
                values[i - 1] = Math.log(prices[i] / prices[i - 1]);
        } else {
            values = prices;
        }
        double mean = 0;
        for (double v : values)
            mean += v;
        mean /= values.length;
        double sum = 0;
        for (double v : values)
            sum += MathUtil.sqr(v - mean);
        return Math.sqrt(sum / (values.length - 1) * periodsPerYear);
    }
}
