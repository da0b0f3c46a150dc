package com.fenvetro.options.pricing;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Base of all parameter objects. Every setter marks a change, so that a pricing can tell that the
 * params it computed were changed afterwards.
 */
public abstract class Params implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    private static final AtomicLong CHANGES = new AtomicLong();

    private long modCount = CHANGES.incrementAndGet();

    /**
     * Marks a change. Stamps grow over all params, so a part that is replaced by another one
     * changes its owner's count too.
     */
    protected final void changed() {
        modCount = CHANGES.incrementAndGet();
    }

    /**
     * @return a stamp that differs after any change of these params or of the params they read.
     */
    public long modCount() {
        return modCount;
    }

    /**
     * @return a deep copy that shares nothing with these params; subclasses copy their parts.
     */
    public Params copy() {
        try {
            Params copy = (Params) clone();
            copy.changed();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The body of toString, which is "SimpleClassName{body}".
     */
    abstract void appendTo(StringBuilder sb);

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append('{');
        appendTo(sb);
        return sb.append('}').toString();
    }
}
