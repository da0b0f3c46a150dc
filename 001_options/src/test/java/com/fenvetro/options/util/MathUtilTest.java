package com.fenvetro.options.util;

import org.junit.Assert;
import org.junit.Test;

public class MathUtilTest {

    private final static double EPS = 1e-8;

    /**
     * Values near ±750 and at the int limits lie past double's exp range (overflow above
     * about 709.8, zero below about -745). There Math.exp already gives infinity or zero, and
     * fastExp is held to the same results.
     */
    private final static double[] XS_EXP = new double[] {0,  1,  -1,  2,  -2,  0.5,  -0.5,  0.3,  -0.3,  12.05,  -3.65,  0.21, 72, 56, 128, 256,
        -256,
        -75.672549, 51.609326105, Math.PI, Math.E, -67.99, 56.999, 45.4999,
        0.75, 0.999999,
        -0.87, -0.1, -0.9999999,
        512, 750, 749, 751,
        Integer.MAX_VALUE + 1.0, Integer.MAX_VALUE + 0.0, Integer.MAX_VALUE - 1.0,
        -512, -750, -749, -751,
        Integer.MIN_VALUE - 1.0, Integer.MIN_VALUE + 0.0, Integer.MIN_VALUE + 1.0,};

    @Test
    public void testExp() {
        for (double x : XS_EXP) {
            double value = MathUtil.fastExp(x);
            double expected = Math.exp(x);
            Assert.assertTrue("Failed for x=" + x + ", value=" + value + ", expected=" + expected,
                        MathUtil.relativelyEquals(value, expected, EPS));
        }
    }
}
