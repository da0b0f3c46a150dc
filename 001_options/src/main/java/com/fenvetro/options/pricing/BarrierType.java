package com.fenvetro.options.pricing;

/**
 * Barrier option kinds: knocked out or knocked in when the underlying reaches the barrier from
 * above (DOWN) or from below (UP).
 */
public enum BarrierType {
    DOWN_OUT, UP_OUT, DOWN_IN, UP_IN;

    /**
     * @return true for the barriers that lie below the underlying.
     */
    public boolean isDown() {
        return this == DOWN_OUT || this == DOWN_IN;
    }

    /**
     * @return true for the barriers that knock the option in.
     */
    public boolean isIn() {
        return this == DOWN_IN || this == UP_IN;
    }
}
