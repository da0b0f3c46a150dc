package com.fenvetro.options.util;

/**
 * Least-squares fit of a line y = alpha + beta * x to points added one by one. Means and
 * co-moments are updated incrementally (Welford's method), which stays accurate where the
 * textbook sums of x^2 and x*y would cancel.
 */
public class LinearRegression {
    private int n;
    private double meanX;
    private double meanY;
    private double sxx; // sum of (x - meanX)^2
    private double sxy; // sum of (x - meanX) * (y - meanY)

    public void add(double x, double y) {
        n++;
        double dx = x - meanX;
        meanX += dx / n;
        meanY += (y - meanY) / n;
        sxx += dx * (x - meanX);
        sxy += dx * (y - meanY);
    }

    /**
     * @return the number of points added.
     */
    public int n() {
        return n;
    }

    /**
     * @return the intercept; NaN with fewer than two distinct x values.
     */
    public double alpha() {
        return meanY - beta() * meanX;
    }

    /**
     * @return the slope; NaN with fewer than two distinct x values.
     */
    public double beta() {
        return sxy / sxx;
    }
}
