package com.fenvetro.options.function;

/**
 * A real function of one real variable, e.g. the objective of a root or minimum search.
 */
@FunctionalInterface
public interface Function {
    /**
     * @param x the argument.
     * @return the function value at x.
     */
    double value(double x);
}
