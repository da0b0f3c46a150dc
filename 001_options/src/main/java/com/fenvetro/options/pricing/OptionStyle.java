package com.fenvetro.options.pricing;

/**
 * When an option can be exercised: at expiration, at any time up to it, or at any time with no
 * expiration at all.
 */
public enum OptionStyle {
    EUROPEAN, AMERICAN, PERPETUAL
}
