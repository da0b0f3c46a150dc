package com.fenvetro.options.util;

import java.util.Random;

/**
 * A source of uniform numbers in [0, 1), drawn as points of a given number of dimensions whose
 * coordinates {@link #next()} returns one after the other: value i belongs to dimension
 * i % nDimensions. Set the dimensions and the start point, then call {@link #init()}.
 */
public abstract class UniformRandom {

    /** The available generators. */
    public enum Generator {
        /** {@link Java} */
        JAVA,
        /** {@link Sobol} */
        SOBOL;

        public UniformRandom createUniformRandom() {
            return this == JAVA ? new Java() : new Sobol();
        }
    }

    protected int nDimensions = 1;
    protected int startIndex;

    /**
     * @param nDimensions number of coordinates in a point.
     */
    public void setNDimensions(int nDimensions) {
        this.nDimensions = nDimensions;
    }

    /**
     * @param startIndex number of whole points to skip at {@link #init()}.
     */
    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    /** (Re)starts the sequence with the current settings. */
    public abstract void init();

    /** @return the next coordinate. */
    public abstract double next();

    /**
     * Pseudo-random numbers of {@link java.util.Random} with a fixed seed, so that every run
     * gives the same sequence.
     */
    public static class Java extends UniformRandom {
        private static final long SEED = 20_240_417L;
        private Random random;

        @Override
        public void init() {
            random = new Random(SEED);
            for (long i = (long) startIndex * nDimensions; i > 0; i--)
                random.nextDouble();
        }

        @Override
        public double next() {
            return random.nextDouble();
        }
    }

    /**
     * The Sobol low-discrepancy sequence (Sobol 1967) in Gray-code order (Antonov and Saleev
     * 1979) for up to 50 dimensions. Every dimension has its own primitive polynomial, from x + 1
     * on, with the initial direction numbers of Joe and Kuo (2008). The van der Corput sequence
     * (all direction numbers 1), often taken as the first dimension, is left out: together with
     * the x + 1 dimension it gives sums of coordinates a visibly uneven distribution. The point
     * 0, which is 0 in every dimension, is left out too: the sequence starts with point 1.
     */
    public static class Sobol extends UniformRandom {
        private static final int BITS = 52;
        private static final double SCALE = Math.scalb(1.0, -BITS);
        /**
         * Per dimension: degree s of the primitive polynomial, its inner coefficients a (a_1 as
         * the highest of s - 1 bits), then the initial direction numbers m_1..m_s.
         */
        private static final int[][] POLYNOMIALS = {
            {1, 0, 1},
            {2, 1, 1, 3},
            {3, 1, 1, 3, 1},
            {3, 2, 1, 1, 1},
            {4, 1, 1, 1, 3, 3},
            {4, 4, 1, 3, 5, 13},
            {5, 2, 1, 1, 5, 5, 17},
            {5, 4, 1, 1, 5, 5, 5},
            {5, 7, 1, 1, 7, 11, 19},
            {5, 11, 1, 1, 5, 1, 1},
            {5, 13, 1, 1, 1, 3, 11},
            {5, 14, 1, 3, 5, 5, 31},
            {6, 1, 1, 3, 3, 9, 7, 49},
            {6, 13, 1, 1, 1, 15, 21, 21},
            {6, 16, 1, 3, 1, 13, 27, 49},
            {6, 19, 1, 1, 1, 15, 7, 5},
            {6, 22, 1, 3, 1, 15, 13, 25},
            {6, 25, 1, 1, 5, 5, 19, 61},
            {7, 1, 1, 3, 7, 11, 23, 15, 103},
            {7, 4, 1, 3, 7, 13, 13, 15, 69},
            {7, 7, 1, 1, 3, 13, 7, 35, 63},
            {7, 8, 1, 3, 5, 9, 1, 25, 53},
            {7, 14, 1, 3, 1, 13, 9, 35, 107},
            {7, 19, 1, 3, 1, 5, 27, 61, 31},
            {7, 21, 1, 1, 5, 11, 19, 41, 61},
            {7, 28, 1, 3, 5, 3, 3, 13, 69},
            {7, 31, 1, 1, 7, 13, 1, 19, 1},
            {7, 32, 1, 3, 7, 5, 13, 19, 59},
            {7, 37, 1, 1, 3, 9, 25, 29, 41},
            {7, 41, 1, 3, 5, 13, 23, 1, 55},
            {7, 42, 1, 3, 7, 3, 13, 59, 17},
            {7, 50, 1, 3, 1, 3, 5, 53, 69},
            {7, 55, 1, 1, 5, 5, 23, 33, 13},
            {7, 56, 1, 1, 7, 7, 1, 61, 123},
            {7, 59, 1, 1, 7, 9, 13, 61, 49},
            {7, 62, 1, 3, 3, 5, 3, 55, 33},
            {8, 14, 1, 3, 1, 15, 31, 13, 49, 245},
            {8, 21, 1, 3, 5, 15, 31, 59, 63, 97},
            {8, 22, 1, 3, 1, 11, 11, 11, 77, 249},
            {8, 38, 1, 3, 1, 11, 27, 43, 71, 9},
            {8, 47, 1, 1, 7, 15, 21, 11, 81, 45},
            {8, 49, 1, 3, 7, 3, 25, 31, 65, 79},
            {8, 50, 1, 3, 1, 1, 19, 11, 3, 205},
            {8, 52, 1, 1, 5, 9, 19, 21, 29, 157},
            {8, 56, 1, 3, 7, 11, 1, 33, 89, 185},
            {8, 67, 1, 3, 3, 3, 15, 9, 79, 71},
            {8, 70, 1, 3, 7, 11, 15, 39, 119, 27},
            {8, 84, 1, 1, 3, 1, 11, 31, 97, 225},
            {8, 97, 1, 1, 1, 3, 23, 43, 57, 177},
            {8, 103, 1, 3, 7, 7, 17, 17, 37, 71},
        };
        private static final int MAX_DIMENSIONS = POLYNOMIALS.length;

        private long[][] directions; // [dimension][bit], scaled by 2^BITS
        private long[] point;
        private long index;
        private int dimension;

        @Override
        public void init() {
            if (nDimensions < 1 || nDimensions > MAX_DIMENSIONS)
                throw new IllegalArgumentException("Sobol dimensions must be 1.." + MAX_DIMENSIONS
                        + ": " + nDimensions);
            directions = new long[nDimensions][BITS];
            for (int d = 0; d < nDimensions; d++)
                initDirections(POLYNOMIALS[d], directions[d]);
            // Point n is the XOR of the direction numbers at the set bits of its Gray code.
            index = startIndex;
            long gray = index ^ (index >> 1);
            point = new long[nDimensions];
            for (int d = 0; d < nDimensions; d++)
                for (int k = 0; k < BITS; k++)
                    if ((gray >> k & 1) != 0)
                        point[d] ^= directions[d][k];
            dimension = 0;
        }

        private static void initDirections(int[] polynomial, long[] v) {
            int s = polynomial[0];
            int a = polynomial[1];
            for (int k = 0; k < s; k++)
                v[k] = (long) polynomial[2 + k] << (BITS - 1 - k);
            // v_k = a_1 v_(k-1) ^ ... ^ a_(s-1) v_(k-s+1) ^ v_(k-s) ^ (v_(k-s) >> s)
            for (int k = s; k < BITS; k++) {
                v[k] = v[k - s] ^ (v[k - s] >> s);
                for (int j = 1; j < s; j++)
                    if ((a >> (s - 1 - j) & 1) != 0)
                        v[k] ^= v[k - j];
            }
        }

        @Override
        public double next() {
            if (dimension == 0) {
                // Gray-code order: point n differs from point n - 1 in the direction number of
                // the lowest zero bit of n - 1, i.e. the lowest set bit of n.
                index++;
                int k = Long.numberOfTrailingZeros(index);
                for (int d = 0; d < nDimensions; d++)
                    point[d] ^= directions[d][k];
            }
            double u = point[dimension] * SCALE;
            dimension = (dimension + 1) % nDimensions;
            return u;
        }
    }
}
