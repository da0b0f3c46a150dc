package com.fenvetro.options.pricing;

import com.fenvetro.options.util.FiniteDifference;

/**
 * How a pricing differentiates by one variable: the stencil scheme, the number of stencil points
 * of a first derivative, and the step, which is stepSize * max(minScale, |x|) at x. Higher
 * derivatives use more points with the same order of accuracy.
 */
public final class FiniteDifferenceConfig {
    private final FiniteDifference.Scheme scheme;
    private final int nPoints;
    private final double minScale;
    private final double stepSize;
    /**
     * Weights of the first, second and third derivative.
     */
    private final FiniteDifference.Weights[] weights = new FiniteDifference.Weights[3];

    public FiniteDifferenceConfig(FiniteDifference.Scheme scheme, int nPoints, double minScale, double stepSize) {
        this.scheme = scheme;
        this.nPoints = nPoints;
        this.minScale = minScale;
        this.stepSize = stepSize;
        for (int order = 1; order <= weights.length; order++)
            weights[order - 1] = computeWeights(order);
    }

    public FiniteDifference.Scheme scheme() {
        return scheme;
    }

    public int nPoints() {
        return nPoints;
    }

    public double minScale() {
        return minScale;
    }

    public double stepSize() {
        return stepSize;
    }

    double step(double x) {
        return stepSize * Math.max(minScale, Math.abs(x));
    }

    FiniteDifference.Weights weights(int order) {
        return order <= weights.length ? weights[order - 1] : computeWeights(order);
    }

    /**
     * nPoints + order - 1 points, one more where a central stencil needs an odd count or a
     * half-step central one an even count.
     */
    private FiniteDifference.Weights computeWeights(int order) {
        int points = nPoints + order - 1;
        if (scheme == FiniteDifference.Scheme.CENTRAL && points % 2 == 0 ||
            scheme == FiniteDifference.Scheme.HALF_CENTRAL && points % 2 == 1)
            points++;
        return scheme.weights(order, points);
    }

    @Override
    public String toString() {
        return scheme + "(" + nPoints + "," + minScale + "," + stepSize + ")";
    }
}
