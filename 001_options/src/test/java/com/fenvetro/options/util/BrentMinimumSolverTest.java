/*
 * Checks that BrentMinimumSolver finds minima on [0,100] for smooth interior minima, a kink at 50
 * and a linear function whose minimum is the left end. A result passes if either x is within
 * relative accuracy or |f(x)| is within the solver's function epsilon. Two more tests show that an
 * iteration cap of 5 throws SolutionNotFoundException while a cap of 100 does not.
 */
package com.fenvetro.options.util;

import com.fenvetro.options.function.Function;
import com.fenvetro.options.util.BrentMinimumSolver.SolutionNotFoundException;

import java.util.Locale;

import junit.framework.TestCase;

import static java.lang.Math.abs;
import static java.lang.Math.max;

public class BrentMinimumSolverTest extends TestCase {

    public void testSquareMiddle() {
        double expected = 50;
        check(expected, x -> (x - expected) * (x - expected));
    }

    public void testSquareLeft() {
        double expected = 20;
        check(expected, x -> (x - expected) * (x - expected));
    }

    public void testSquareRight() {
        double expected = 80;
        check(expected, x -> (x - expected) * (x - expected));
    }

    public void testModulo() {
        double expected = 50;
        check(expected, x -> abs(x - expected));
    }

    /**
     * For f(x) = x the minimum is at the bracket end 0, not inside the interval.
     */
    public void testLinear() {
        double expected = 0;
        check(expected, x -> x);
    }

    /**
     * Five iterations cannot narrow [0,100] to 1e-8, so the solver must throw.
     */
    public void testTooManyIterations() {
        BrentMinimumSolver solver = new BrentMinimumSolver(1e-8, 5);
        try {
            solver.findSolution(x -> x, 0, 100);
            fail("Exception was not thrown after max number of iterations was reached");
        } catch (SolutionNotFoundException ignore) {
            // ok
        }
    }

    public void testTooManyIterationsNotReached() {
        BrentMinimumSolver solver = new BrentMinimumSolver(1e-8, 100);
        double solution = solver.findSolution(x -> x, 0, 100);
        assertEquals(0.0, solution, 1e-8);
    }

    private void check(double expected, Function f) {
        check(expected, f, 0, 100);
    }

    private void check(double expected, Function f, double a, double b) {
        BrentMinimumSolver solver = new BrentMinimumSolver();
        double found = solver.findSolution(f, a, b);
        double actualError = abs(found - expected);
        // Scaling by max(|expected|, 1) makes the bound relative for 50 (50 times the accuracy)
        // and absolute for 0.
        double expectedError = max(abs(expected), 1) * solver.getRelativeAccuracy();
        double valueDiff = abs(f.value(found));
        // Fails only when both the x error and the f error exceed their limits.
        if (actualError > expectedError && valueDiff > solver.getFunctionEpsilon())
            fail(String.format(Locale.US, "x error = %.15f > %.15f && f error = %.15f > %.15f",
                actualError, expectedError, valueDiff, solver.getFunctionEpsilon()));
    }
}
