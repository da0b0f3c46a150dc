package com.fenvetro.options.pricing;

/**
 * What an option pays when exercised. NONE is the payoff of fresh params that were not set up
 * yet; binary options pay one unit of cash when in the money.
 */
public enum OptionPayoff {
    NONE, CALL, PUT, BINARY_CALL, BINARY_PUT
}
