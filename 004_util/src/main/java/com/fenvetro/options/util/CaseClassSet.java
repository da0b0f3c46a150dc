package com.fenvetro.options.util;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Represents a set of instances of a {@link CaseClass}.
 *
 * @param <T> {@link CaseClass} interface type.
 */
public abstract class CaseClassSet<T extends CaseClass<T>> extends AbstractSet<T> {
    private volatile Set<T> delegate;

    /**
     * Returns the {@link CaseClass} by its string value.
     * @param name string value of the {@link CaseClass}.
     * @return the {@link CaseClass}.
     * @throws IllegalArgumentException if there is no such {@link CaseClass}.
     */
    public T getByString(String name) {
        // Linear scan in iteration order, so the first match wins.
        for (T value : createIfNeeded()) {
            if (value.toString().equals(name))
                return value;
        }
        throw new IllegalArgumentException("Unknown case: " + name);
    }

    @Override
    public int size() {
        return createIfNeeded().size();
    }

    @Override
    public boolean contains(Object o) {
        return createIfNeeded().contains(o);
    }

    @NotNull
    @Override
    public Iterator<T> iterator() {
        return createIfNeeded().iterator();
    }

    /**
     * The volatile field is read once, and the lock is taken only until the set is built.
     */
    private Set<T> createIfNeeded() {
        Set<T> d = delegate;
        return d != null ? d : createSyncImpl();
    }

    /**
     * Rechecked under the lock so createDelegate runs once; if it throws, delegate stays null and
     * the next call retries.
     */
    private synchronized Set<T> createSyncImpl() {
        if (delegate == null)
            delegate = createDelegate();
        return delegate;
    }

    protected abstract Set<T> createDelegate();
}
