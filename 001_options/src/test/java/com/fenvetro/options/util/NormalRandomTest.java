/*
 * Tests that normal generators built on Java or Sobol uniform sources produce standard normal
 * samples. Each sample is mapped through Normal.cdf into one of 100 equal buckets on (0,1), and a
 * chi-squared goodness-of-fit test is run per dimension. Further cases cover a skipped start index
 * and multi-dimensional Sobol draws, both read per dimension and summed across dimensions.
 */
package com.fenvetro.options.util;

import junit.framework.TestCase;

public class NormalRandomTest extends TestCase {

    public void testBoxMullerBasicJava() {
        checkNormal(new NormalRandom.BoxMuller(
                new UniformRandom.Java()), 1);
    }

    public void testInvCdfJava() {
        checkNormal(new NormalRandom.InvCdf(
                new UniformRandom.Java()), 1);
    }

    public void testInvCdfAntitheticJava() {
        checkNormal(new NormalRandom.InvCdfAntithetic(
                new UniformRandom.Java()), 1);
    }

    public void testInvCdfSobol() {
        checkNormal(new NormalRandom.InvCdf(
                new UniformRandom.Sobol()), 1);
    }

    public void testBoxMullerSobolSetStartIndex() {
        checkSetStartIndex(new NormalRandom.BoxMuller(
                new UniformRandom.Sobol()), 1);
    }

    public void testInvCdfSobolSetStartIndex() {
        checkSetStartIndex(new NormalRandom.InvCdf(
                new UniformRandom.Sobol()), 1);
    }

    public void testInvCdfAntitheticSobolSetStartIndex() {
        checkSetStartIndex(new NormalRandom.InvCdfAntithetic(
                new UniformRandom.Sobol()), 1);
    }

    public void testInvCdfAntitheticSobol() {
        checkNormal(new NormalRandom.InvCdfAntithetic(
                new UniformRandom.Sobol()), 1);
    }

    public void testBoxMullerBasicSobol() {
        checkNormal(new NormalRandom.BoxMuller(
                new UniformRandom.Sobol()), 1);
    }

    /**
     * With 20 dimensions, sample i belongs to dimension i % 20, so each coordinate of the Sobol
     * point is tested on its own.
     */
    public void testSobolMultiDimSeparately() {
        int nDims = 20;
        NormalRandom.InvCdf gen = new NormalRandom.InvCdf(
                new UniformRandom.Sobol());
        gen.setNDimensions(nDims);

        checkNormal(gen, nDims);
    }

    public void testSobolMultiDimAvg2() {
        checkSobolMultiDim(2);
    }

    public void testSobolMultiDimAvg3() {
        checkSobolMultiDim(3);
    }

    public void testSobolMultiDimAvg10() {
        checkSobolMultiDim(10);
    }

    public void testSobolMultiDimAvg15() {
    	checkSobolMultiDim(15);
    }

    private void checkSetStartIndex(NormalRandom random, int nDims) {
        random.setStartIndex(63); // 2^6 - 1
        // checkNormal calls init after the start index is set, so the generator begins partway
        // into its sequence.
        checkNormal(random, nDims);
    }

    private void checkSobolMultiDim(int nDims) {
        final NormalRandom.InvCdf sobol = new NormalRandom.InvCdf(
                new UniformRandom.Sobol());
        sobol.setNDimensions(nDims);

        // Sums one draw from each of the nDims dimensions and divides by sqrt(nDims). A sum of
        // nDims independent standard normals has variance nDims, so the result should again be
        // standard normal only if the dimensions behave independently.
        NormalRandom gen = new NormalRandom() {
            @Override
            public void init() {
                sobol.init();
            }

            @Override
            public double next() {
                double sum = 0;
                for (int i = 0; i < nDims; i++)
                    sum += sobol.next();
                return sum / Math.sqrt(nDims);
            }
        };
        checkNormal(gen, 1);
    }

    private void checkNormal(NormalRandom gen, int nDims) {
        gen.init();
        int n = 100_000;
        int m = 100;
        int[][] buckets = new int[nDims][m]; // [dim][bucket]
        for (int i = 0; i < nDims * n; i++) { // for all samples of all dimensions
            double rnd = gen.next();
            double v = Normal.cdf(rnd);
            // Normal.cdf maps a standard normal sample to a uniform value, and (int)(v * m) picks
            // its bucket; for example v = 0.437 goes to bucket 43.
            buckets[i % nDims][(int) (v * m)]++;
        }
        for (int dim = 0; dim < nDims; dim++) {
            int[] b = buckets[dim];
            // The expected count per bucket is 100000 / 100 = 1000.
            double e = (double) n / m;
            double chi2 = 0;
            for (int i = 0; i < m; i++)
                chi2 += MathUtil.sqr(b[i] - e) / e;
            // Degrees of freedom are buckets minus one, here 99.
            double k = m - 1;
            // normal approximation of the chi-squared statistic with k degrees of freedom
            double norm = Math.sqrt(2 * chi2) - Math.sqrt(2 * k - 1);
            // This is the upper-tail p-value. With chi2 = 99, norm = sqrt(198) - sqrt(197) ≈ 0.036
            // and p ≈ 0.49. The test passes only while chi2 stays below about 123.
            double p = 1 - Normal.cdf(norm);
            assertTrue("pValue for dim" + dim + " = " + p, p > 0.05);
        }
    }
}
