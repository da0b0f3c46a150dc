package com.fenvetro.options.util;

/**
 * This SPI should be implemented by classes that provide extra implementations of {@link CaseClass case classes},
 * and should be registered in META-INF/services.
 */
public interface CaseClassFactory {
    /**
     * Get instances for the interface class. It may return null if implementation has nothing to add.
     * @param interfaceClass interface class of {@link CaseClass}
     * @return array of instances
     */
    public Object[] getInstances(Class<?> interfaceClass);
}
