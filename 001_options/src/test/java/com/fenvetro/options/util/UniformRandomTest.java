/*
 * Checks that a Sobol generator told to start at index k yields the same values as a fresh
 * generator that has first drawn k points of every dimension. The check continues for a further
 * number of points.
 */
package com.fenvetro.options.util;

import junit.framework.TestCase;

public class UniformRandomTest extends TestCase {

    private static final double EPS = 1e-8;

    /**
     * Has no test prefix, so the JUnit 3 runner calls it only through testSobolRandomFastForward.
     */
    public void checkFastForward(int fastForward, int check, int dimensions) {
        UniformRandom random1 = UniformRandom.Generator.SOBOL.createUniformRandom();
        UniformRandom random2 = UniformRandom.Generator.SOBOL.createUniformRandom();

        random1.setNDimensions(dimensions);
        random1.setStartIndex(fastForward);
        // The dimension count and start index are set before init, because init prepares the
        // sequence from them.
        random1.init();

        random2.setNDimensions(dimensions);
        random2.init();

        // Each index consumes one value per dimension, so skipping k points means k × dimensions
        // calls to next.
        for (int i = 0; i < fastForward; i++)
            for (int j = 0; j < dimensions; j++)
                random2.next();

        for (int i = 0; i < check; i++)
            for (int j = 0; j < dimensions; j++)
                assertTrue(MathUtil.relativelyEquals(random1.next(), random2.next(), EPS));
    }

    public void testSobolRandomFastForward() {
        // Covers one to fifty dimensions and offsets that are not powers of two, such as 987 and
        // 1013.
        checkFastForward(12, 100, 1);
        checkFastForward(30, 100, 2);
        checkFastForward(100, 100, 50);
        checkFastForward(987, 100, 5);
        checkFastForward(1013, 100, 1);
    }
}
