package com.fenvetro.options.util;

/**
 * A case class: an open set of named instances of an interface. The built-in instances are the
 * constants of an enum, and {@link CaseClassFactory} implementations may add more; see
 * {@link CaseClassLoader}. The instance's {@code toString()} is its key.
 *
 * @param <T> the case-class interface itself.
 */
public interface CaseClass<T extends CaseClass<T>> {
    /**
     * @return the case-class interface that all instances implement.
     */
    Class<T> getInterfaceClass();

    /**
     * @return the enum that holds the built-in instances.
     */
    Class<? extends Enum<?>> getEnumClass();
}
