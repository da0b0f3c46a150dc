/*
 * Checks BrentRootSolver on monotone functions with a root at 1.23456789 in [0,100], and on normal
 * CDF targets at -3 to 3 in [-10,10]. It also pins exact step counts for the linear and
 * square-root cases. getLastNSteps reports the most recent call, so tests read it right after each
 * findSolution on a reused solver. The remaining tests show that a larger function epsilon or a
 * lower accuracy needs fewer steps.
 */
package com.fenvetro.options.util;

import com.fenvetro.options.function.Function;

import java.util.Locale;

import junit.framework.TestCase;

import static java.lang.Math.abs;
import static java.lang.Math.exp;
import static java.lang.Math.log;
import static java.lang.Math.max;
import static java.lang.Math.pow;
import static java.lang.Math.sqrt;

public class BrentRootSolverTest extends TestCase {

    public void testLinearF() {
        double expected = 1.23456789;
        // Expects exactly one step: for a straight line, interpolating between the bracket ends
        // lands on the root at once.
        int nSteps = check(expected, x -> x - expected).getLastNSteps();
        assertEquals(1, nSteps);
    }

    public void testSqrtF() {
        double expected = 1.23456789;
        // An exact count, so any change to the solver's step logic shows up here.
        int nSteps = check(expected, x -> sqrt(x) - sqrt(expected)).getLastNSteps();
        assertEquals(4, nSteps);
    }

    public void testSquareF() {
        double expected = 1.23456789;
        check(expected, x -> x * x - expected * expected);
    }

    public void testCubeF() {
        double expected = 1.23456789;
        check(expected, x -> pow(x, 3) - pow(expected, 3));
    }

    public void testCubeAltF() {
        double expected = 1.23456789;
        // The cube is flat at the root, with zero slope, yet still changes sign across it.
        check(expected, x -> pow(x - expected, 3));
    }

    public void testPow5F() {
        double expected = 1.23456789;
        check(expected, x -> pow(x, 5) - pow(expected, 5));
    }

    public void testPow5AltF() {
        double expected = 1.23456789;
        check(expected, x -> pow(x - expected, 5));
    }

    /**
     * At the bracket end 0, 1/x is +Infinity in double arithmetic, which still has the right sign
     * against f(100) < 0.
     */
    public void testHyperF() {
        double expected = 1.23456789;
        check(expected, x -> 1 / x - 1 / expected);
    }

    public void testHyper2F() {
        double expected = 1.23456789;
        check(expected, x -> 1 / x / x - 1 / expected / expected);
    }

    public void testHyper5F() {
        double expected = 1.23456789;
        check(expected, x -> pow(x, -5) - pow(expected, -5));
    }

    public void testExpF() {
        double expected = 1.23456789;
        check(expected, x -> exp(x) - exp(expected));
    }

    public void testNegExpF() {
        double expected = 1.23456789;
        check(expected, x -> exp(expected) - exp(x));
    }

    /**
     * log(0) is -Infinity, so the lower end still gives a usable sign.
     */
    public void testLogF() {
        double expected = 1.23456789;
        check(expected, x -> log(x) - log(expected));
    }

    public void testNormalDF() {
        double expected = 1.23456789;
        check(expected, x -> Normal.df(x) - Normal.df(expected));
    }

    /**
     * Negative roots need the [-10,10] bracket, since the default [0,100] contains none.
     */
    public void testNormalCDF() {
        checkNormalCDF(-3);
        checkNormalCDF(-2);
        checkNormalCDF(-1);
        checkNormalCDF( 0);
        checkNormalCDF( 1);
        checkNormalCDF( 2);
        checkNormalCDF( 3);
    }

    // Larger function epsilon needs fewer iterations
    public void testLowerEps() {
        BrentRootSolver solver = new BrentRootSolver();
        double expected = 1.23456789;
        solver.findSolution(x -> pow(expected - x, 3), 0, 10);
        int n1 = solver.getLastNSteps();
        solver.setFunctionEpsilon(0.01);
        // With epsilon 0.01 the cube counts as zero once |x - root| falls below about 0.215,
        // because 0.2154^3 is about 0.00999. The solver can therefore stop sooner.
        solver.findSolution(x -> pow(expected - x, 3), 0, 10);
        int n2 = solver.getLastNSteps();
        assertTrue(n2 < n1);
    }

    // Lower accuracy needs fewer iterations
    public void testLowerAccuracy() {
        BrentRootSolver solver = new BrentRootSolver();
        double expected = 5.23456789;
        solver.findSolution(x -> pow(x, 3) - pow(expected, 3), 0, 10);
        int n1 = solver.getLastNSteps();
        // The setting persists on the same solver, which is why n1 is read before changing it.
        solver.setRelativeAccuracy(0.01);
        solver.findSolution(x -> pow(x, 3) - pow(expected, 3), 0, 10);
        int n2 = solver.getLastNSteps();
        assertTrue(n2 < n1);
    }

    private void checkNormalCDF(double expected) {
        double cdf = Normal.cdf(expected);
        // The target is computed once, so the lambda is Normal.cdf(x) minus a constant.
        check(expected, x -> Normal.cdf(x) - cdf,  -10, 10);
    }

    private BrentRootSolver check(double expected, Function f) {
        return check(expected, f, 0, 100);
    }

    private BrentRootSolver check(double expected, Function f, double a, double b) {
        BrentRootSolver solver = new BrentRootSolver();
        double found = solver.findSolution(f, a, b);
        double actualError = abs(found - expected);
        double expectedError = max(abs(expected), 1) * solver.getRelativeAccuracy();
        double valueDiff = abs(f.value(found));
        if (actualError > expectedError && valueDiff > solver.getFunctionEpsilon())
            fail(String.format(Locale.US, "x error = %.15f > %.15f && f error = %.15f > %.15f",
                actualError, expectedError, valueDiff, solver.getFunctionEpsilon()));
        // Returned so callers can read getLastNSteps for this run.
        return solver;
    }

}
