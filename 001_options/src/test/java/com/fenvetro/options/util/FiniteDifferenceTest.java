/*
 * Checks the finite-difference weight sets that each scheme builds for a given derivative order
 * and number of points, plus the text form of a weight set. In weights(d, n) the first argument is
 * the derivative order: order 0 gives interpolation weights, order 1 a first derivative, and so
 * on. Each expected set is written as alternating (offset, weight) pairs. assertPoints matches
 * them against the generated points regardless of order.
 */
package com.fenvetro.options.util;

import java.util.HashMap;
import java.util.Map;

import com.fenvetro.options.util.FiniteDifference.Weights;

import junit.framework.TestCase;

import static com.fenvetro.options.util.FiniteDifference.Scheme.*;

public class FiniteDifferenceTest extends TestCase {
    /**
     * Absolute tolerance on each weight; it is tight enough that fractions such as 1/12 must come
     * out to double rounding.
     */
    private final static double EPS = 1e-14;

    public void testToString() {
        // The weight set for HALF_CENTRAL.weights(1, 2) has offset 0.5 with weight 1.0 and offset
        // -0.5 with weight -1.0. Its text lists each offset, then '*' and its weight,
        // comma-separated, after the scheme tag.
        assertEquals("HC:0.5*1.0,-0.5*-1.0", HALF_CENTRAL.weights(1, 2).toString());
    }

    public void testWeights() {
        // For order 0 on integer grids, only offset 0 gets weight 1 and every other offset gets 0.
        // The half schemes instead average neighbours, for example -1/16, 9/16, 9/16, -1/16 for
        // four half-grid points.
        assertPoints(CENTRAL.weights(0, 1), 0.0, 1.0);
        assertPoints(CENTRAL.weights(0, 3), -1.0, 0.0, 0.0, 1.0, 1.0, 0.0);
        assertPoints(CENTRAL.weights(0, 5), -2.0, 0.0, -1.0, 0.0, 0.0, 1.0, 1.0, 0.0, 2.0, 0.0);

        assertPoints(FORWARD.weights(0, 1), 0.0, 1.0);
        assertPoints(FORWARD.weights(0, 2), 0.0, 1.0, 1.0, 0.0);
        assertPoints(FORWARD.weights(0, 3), 0.0, 1.0, 1.0, 0.0, 2.0, 0.0);

        assertPoints(BACKWARD.weights(0, 1), 0.0, 1.0);
        assertPoints(BACKWARD.weights(0, 2), 0.0, 1.0, -1.0, 0.0);
        assertPoints(BACKWARD.weights(0, 3), 0.0, 1.0, -1.0, 0.0, -2.0, 0.0);

        assertPoints(HALF_CENTRAL.weights(0, 2), -0.5, 0.5, 0.5, 0.5);
        assertPoints(HALF_CENTRAL.weights(0, 4), -1.5, -0.0625, -0.5, 0.5625, 0.5, 0.5625, 1.5, -0.0625);

        // HALF_FORWARD starts at offset -0.5 and steps up by 1, while HALF_BACKWARD mirrors it
        // starting at +0.5.
        assertPoints(HALF_FORWARD.weights(0, 1), -0.5, 1.0);
        assertPoints(HALF_FORWARD.weights(0, 2), -0.5, 0.5, 0.5, 0.5);

        assertPoints(HALF_BACKWARD.weights(0, 2), 0.5, 0.5, -0.5, 0.5);

        // The three-point central first derivative is (f(1) - f(-1)) / 2, hence the weights -0.5,
        // 0, 0.5.
        assertPoints(CENTRAL.weights(1, 3), -1.0, -0.5, 0.0, 0.0, 1.0, 0.5);
        assertPoints(CENTRAL.weights(1, 5), -2.0, 1.0/12, -1.0, -2.0/3, 0.0, 0.0, 1.0, 2.0/3, 2.0, -1.0/12);
        assertPoints(CENTRAL.weights(1, 7), -3.0, -1.0/60, -2.0, 0.15, -1.0, -0.75, 0.0, 0.0, 1.0, 0.75, 2.0, -0.15, 3.0, 1.0/60);

        assertPoints(FORWARD.weights(1, 2), 0.0, -1.0, 1.0, 1.0);
        assertPoints(FORWARD.weights(1, 3), 0.0, -1.5, 1.0, 2.0, 2.0, -0.5);
        assertPoints(FORWARD.weights(1, 4), 0.0, -11/6.0, 1.0, 3.0, 2.0, -1.5, 3.0, 1/3.0);

        // BACKWARD mirrors FORWARD. Offsets are negated and weights are multiplied by (-1)^order,
        // so order 1 flips signs (forward 0:-1, 1:1 becomes backward 0:1, -1:-1), while order 2
        // keeps 1, -2, 1.
        assertPoints(BACKWARD.weights(1, 2), 0.0, 1.0, -1.0, -1.0);
        assertPoints(BACKWARD.weights(1, 3), 0.0, 1.5, -1.0, -2.0, -2.0, 0.5);
        assertPoints(BACKWARD.weights(1, 4), 0.0, 11/6.0, -1.0, -3.0, -2.0, 1.5, -3.0, -1/3.0);

        assertPoints(HALF_CENTRAL.weights(1, 2), -0.5, -1.0, 0.5, 1.0);
        assertPoints(HALF_CENTRAL.weights(1, 4), -1.5, 1.0/24, -0.5, -1.125, 0.5, 1.125, 1.5, -1.0/24);

        assertPoints(HALF_FORWARD.weights(1, 2), -0.5, -1.0, 0.5, 1.0);

        assertPoints(HALF_BACKWARD.weights(1, 2), 0.5, 1.0, -0.5, -1.0);

        assertPoints(CENTRAL.weights(2, 3), -1.0, 1.0, 0.0, -2.0, 1.0, 1.0);
        assertPoints(CENTRAL.weights(2, 5), -2.0, -1.0/12, -1.0, 4.0/3, 0.0, -5.0/2, 1.0, 4.0/3, 2.0, -1.0/12);

        assertPoints(FORWARD.weights(2, 3), 0.0, 1.0, 1.0, -2.0, 2.0, 1.0);

        assertPoints(BACKWARD.weights(2, 3), 0.0, 1.0, -1.0, -2.0, -2.0, 1.0);

        assertPoints(HALF_CENTRAL.weights(2, 4), -1.5, 0.5, -0.5, -0.5, 0.5, -0.5, 1.5, 0.5);

        assertPoints(HALF_FORWARD.weights(2, 3), -0.5, 1.0, 0.5, -2.0, 1.5, 1.0);

        assertPoints(HALF_BACKWARD.weights(2, 3), 0.5, 1.0, -0.5, -2.0, -1.5, 1.0);

        assertPoints(CENTRAL.weights(3, 5), -2.0, -0.5, -1.0, 1.0, 0.0, 0.0, 1.0, -1.0, 2.0, 0.5);

        assertPoints(FORWARD.weights(3, 4), 0.0, -1.0, 1.0, 3.0, 2.0, -3.0, 3.0, 1.0);
        assertPoints(FORWARD.weights(3, 5), 0.0, -5/2.0, 1.0, 9.0, 2.0, -12.0, 3.0, 7.0, 4.0, -3/2.0);

        assertPoints(BACKWARD.weights(3, 4), 0.0, 1.0, -1.0, -3.0, -2.0, 3.0, -3.0, -1.0);
        assertPoints(BACKWARD.weights(3, 5), 0.0, 5/2.0, -1.0, -9.0, -2.0, 12.0, -3.0, -7.0, -4.0, 3/2.0);

        assertPoints(HALF_CENTRAL.weights(3, 4), -1.5, -1.0, -0.5, 3.0, 0.5, -3.0, 1.5, 1.0);

        assertPoints(HALF_FORWARD.weights(3, 4), -0.5, -1.0, 0.5, 3.0, 1.5, -3.0, 2.5, 1.0);

        assertPoints(HALF_BACKWARD.weights(3, 4), 0.5, 1.0, -0.5, -3.0, -1.5, 3.0, -2.5, -1.0);
    }

    /**
     * xw holds offset/weight pairs. The point count must match exactly, each generated offset must
     * appear as a key in the map, and its weight must lie within EPS.
     */
    private void assertPoints(Weights w, double... xw) {
        assertTrue(xw.length % 2 == 0);
        int n = xw.length / 2;
        assertEquals(n, w.nPoints());
        Map<Double, Double> map = new HashMap<>();
        for (int i = 0; i < n; i++)
            map.put(xw[2 * i], xw[2 * i + 1]);
        for (int i = 0; i < n; i++) {
            double x = w.point(i);
            Double weight = map.get(x);
            if (weight == null)
                fail("Point " + x + " is not expected");
            double v = w.weight(i);
            // Absolute, not relative, difference, so zero weights are checked against EPS
            // directly.
            if (Math.abs(v - weight) > EPS)
                fail("Point " + x + " weight " + v + " != " + weight);
        }
    }
}
