package com.fenvetro.options.util;

import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.ServiceLoader;
import java.util.Set;

/**
 * Main entry point to load instances of a {@link CaseClass}.
 */
public class CaseClassLoader {
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T extends CaseClass<T>> Set<T> createDelegate(final Class<T> interfaceClass, Class<? extends Enum<?>> enumClass) {
        // Enum constants come first in declaration order, then factory instances in discovery
        // order; an instance equal to one already present is dropped.
        Set<T> result = new LinkedHashSet<T>(EnumSet.allOf((Class) enumClass));
        for (CaseClassFactory impl : ServiceLoader.load(CaseClassFactory.class)) {
            Object[] instances = impl.getInstances(interfaceClass);
            // Null means the factory has nothing to add for this interface.
            if (instances != null)
                for (Object instance : instances) {
                    // A wrong type fails the whole load, so the unchecked cast below always holds.
                    if (!interfaceClass.isInstance(instance))
                        throw new ExceptionInInitializerError("Not an instance of " + interfaceClass.getName() + ": " + instance);
                    result.add((T) instance);
                }
        }
        return result;
    }

    /**
     * Load a {@link CaseClass} by its {@link CaseClass} and {@link Enum} classes. It won't populate case class
     * instances on creation, so it can be called during class initialization of case class implementation.
     *
     * @param interfaceClass {@link CaseClass} that is to be loaded.
     * @param enumClass {@link Enum} that implements the given {@link CaseClass} interface.
     * @param <T> {@link CaseClass} interface.
     * @return set of case class instances.
     */
    public static <T extends CaseClass<T>> CaseClassSet<T> caseSet(final Class<T> interfaceClass, final Class<? extends Enum<?>> enumClass) {
        // Factories are queried only on first use of the set, not here.
        return new CaseClassSet<T>() {
            @Override
            protected Set<T> createDelegate() {
                return CaseClassLoader.createDelegate(interfaceClass, enumClass);
            }
        };
    }

    /**
     * Load a {@link CaseClass} by sample case instance.
     * @param caseClass sample case instance. It will be used to determine the loaded {@link CaseClass} and its {@link Enum} class.
     * @param <T> {@link CaseClass} interface.
     * @return set of case class instances.
     * @see #caseSet(Class, Class)
     */
    public static <T extends CaseClass<T>> CaseClassSet<T> caseSet(T caseClass) {
        return caseSet(caseClass.getInterfaceClass(), caseClass.getEnumClass());
    }

}
