package com.fenvetro.options.pricing;

/**
 * The model of the underlying price process: geometric (log-normal) or arithmetic (normal)
 * Brownian motion. Under NORMAL the volatility is in price units.
 */
public enum ProcessModel {
    LOG_NORMAL, NORMAL
}
