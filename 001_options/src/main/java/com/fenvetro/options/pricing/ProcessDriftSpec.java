package com.fenvetro.options.pricing;

/**
 * Which input fixes the drift of the process besides the interest rate r: the dividend yield q,
 * or the cost of carry b = r - q.
 */
public enum ProcessDriftSpec {
    DIVIDEND_YIELD, COST_OF_CARRY
}
