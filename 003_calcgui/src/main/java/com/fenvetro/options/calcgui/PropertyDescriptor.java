/*
 * Discovers bean-style properties of a class by reflection. Each public no-argument getX with a
 * non-void return becomes a descriptor, unless its annotation is marked derived. The descriptor is
 * paired with a void setX taking the same type and a primitive-boolean hasX when they exist. The
 * annotation is looked up on the declaring class, then its superclasses, then its interfaces, and
 * a default implementation supplies values when none is found. Descriptors are sorted and returned
 * keyed by name, and readProp, writeProp and hasProp invoke the stored methods, printing failures
 * to standard error instead of throwing.
 */
package com.fenvetro.options.calcgui;

import com.fenvetro.options.pricing.ParamsProperty;
import com.fenvetro.options.pricing.PricingUnitEnum;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class PropertyDescriptor {
	/**
	 * Writable properties come before read-only ones, then lower order first, then name
	 * alphabetically; a read-only property with order 1 still sorts after a writable one with
	 * order 102.
	 */
	public static final Comparator<PropertyDescriptor> COMPARATOR =
		Comparator.comparingInt((PropertyDescriptor pd) -> pd.setMethod == null ? 1 : 0)
			.thenComparing(Comparator.comparingInt((PropertyDescriptor pd) -> pd.order)
				.thenComparing(Comparator.comparing(pd -> pd.name)));

	private final String name;
	private final String description;
	private final Class<?> propertyType;
	private final Method getMethod;
	private final Method setMethod;
	private final Method hasMethod;
	private final int order;

	/**
	 * Never null once constructed, so callers can read min, max, step or unit without null checks.
	 */
	private final ParamsProperty annotation;

	public static Map<String, PropertyDescriptor> getPropertyDescriptors(Class<?> cls) {
		// properties are discovered by get/set/has method names
		List<PropertyDescriptor> pds = new ArrayList<>();
		// getMethods includes inherited public methods, so getters from superclasses and
		// interfaces become properties too.
		for (Method getMethod : cls.getMethods()) {
			if (getMethod.getParameterCount() != 0)
				continue;
			String name = getMethod.getName();
			if (!name.startsWith("get"))
				continue;
			// The property name keeps the getter's capitalisation ("getStrike" gives "Strike"),
			// and the setX and hasX names are built from it.
			String propName = name.substring(3);
			// Skips Object.getClass, which every class would otherwise expose as a property.
			if (propName.equals("Class"))
				continue;

			Class<?> returnType = getMethod.getReturnType();
			if (returnType == void.class)
				continue;

			ParamsProperty annotation = lookupAnnotation(getMethod);
			// Derived properties are dropped entirely, even when a matching setter exists.
			if (annotation != null && annotation.derived())
				continue;

			Method setMethod = null;
			try {
				// The setter must take exactly the getter's return type; a setX with any other
				// parameter type is not found and the property stays read-only.
				setMethod = cls.getMethod("set" + propName, returnType);
				// A setter that returns a value is treated as absent.
				if (setMethod.getReturnType() != void.class)
					setMethod = null;
			} catch (NoSuchMethodException e) {
				// ignore
			}
			Method hasMethod = null;
			try {
				hasMethod = cls.getMethod("has" + propName);
				// Only a primitive boolean return counts; otherwise hasProp treats the property as
				// always present.
				if (hasMethod.getReturnType() != Boolean.TYPE)
					hasMethod = null;
			} catch (NoSuchMethodException e) {
				// ignore
			}
			pds.add(new PropertyDescriptor(propName, returnType, getMethod, setMethod, hasMethod, annotation));
		}
		Collections.sort(pds, COMPARATOR);
		// LinkedHashMap keeps the sorted order when callers iterate the result.
		Map<String, PropertyDescriptor> result = new LinkedHashMap<>();
		for (PropertyDescriptor pd : pds) {
			result.put(pd.name, pd);
		}
		return result;
	}

	public static ParamsProperty lookupAnnotation(Method getMethod) {
		// Starts at the class that declares the getter, which for an inherited getter is the
		// ancestor rather than the class being introspected.
		return lookupAnnotation(getMethod.getDeclaringClass(), getMethod.getName());
	}

	/**
	 * Looks in the class itself, then up the superclass chain, then through interfaces
	 * depth-first, and the first annotation found wins. Reflection does not give an overriding method
	 * the annotation of the method it overrides, so the search goes on to the overridden ones.
	 */
	private static ParamsProperty lookupAnnotation(Class<?> cls, String methodName) {
		if (cls == null)
			return null;
		try {
			// With no parameter types this finds only the no-argument method of that name,
			// matching the getter.
			Method method = cls.getDeclaredMethod(methodName);
			ParamsProperty annotation = method.getAnnotation(ParamsProperty.class);
			if (annotation != null)
				return annotation;
		} catch (NoSuchMethodException e) {
			// we'll check in super-classes and interfaces
		}
		// Superclasses are searched before interfaces, so an annotation on a superclass method
		// wins; getSuperclass returns null for Object and for interfaces, which ends the recursion
		// at the null check above.
		ParamsProperty annotation = lookupAnnotation(cls.getSuperclass(), methodName);
		if (annotation != null)
			return annotation;
		for (Class<?> intf : cls.getInterfaces()) {
			annotation = lookupAnnotation(intf, methodName);
			if (annotation != null)
				return annotation;
		}
		return null;
	}

	private PropertyDescriptor(String name, Class<?> propertyType, Method getMethod, Method setMethod, Method hasMethod, ParamsProperty annotation) {
		this.name = name;
		this.hasMethod = hasMethod;
		// An absent annotation or an empty description falls back to the property name.
		this.description = annotation != null && !annotation.description().isEmpty() ? annotation.description() : name;
		this.propertyType = propertyType;
		this.getMethod = getMethod;
		this.setMethod = setMethod;
		// Unannotated enum properties get 101 and others 102, so within the same writability the
		// enums sort first.
		this.order = annotation != null ? annotation.order() :
			Enum.class.isAssignableFrom(propertyType) ? 101 : 102;
		this.annotation = annotation == null ? new Annotation() : annotation;
	}

	public String name() {
		return name;
	}

	public String description() {
		return description;
	}

	public ParamsProperty annotation() {
		return annotation;
	}

	public Class<?> getPropertyType() {
		return propertyType;
	}

	public boolean isWritable() {
		return setMethod != null;
	}

	/**
	 * Returns null when invocation fails, so a null result may mean an error as well as a real
	 * null value.
	 */
	public Object readProp(Object obj) {
		try {
			return getMethod.invoke(obj);
		} catch (IllegalAccessException | InvocationTargetException e) {
			System.err.println("Error reading property: " + name());
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Callers must check isWritable first: for a read-only property setMethod is null and invoke
	 * throws NullPointerException.
	 */
	public void writeProp(Object obj, Object val) {
		try {
			setMethod.invoke(obj, val);
		} catch (IllegalAccessException | InvocationTargetException | IllegalArgumentException e) {
			System.err.println("Error writing property '" + name() + "': " + e);
			e.printStackTrace();
		}
	}

	/**
	 * Without a hasX method the property counts as present; a hasX that throws counts as absent.
	 */
	public boolean hasProp(Object obj) {
		if (hasMethod == null)
			return true;
		try {
			return (Boolean) hasMethod.invoke(obj);
		} catch (IllegalAccessException | InvocationTargetException e) {
			System.err.println("Error invoking hasXXX method for property: " + name());
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Values used for a getter with no ParamsProperty: not derived, order 100, empty description
	 * and formula name, undefined unit, NaN default, a 0 to 1 range in steps of 0.1, and no log
	 * scale.
	 */
	private static class Annotation implements ParamsProperty {
		@Override
		public Class<? extends java.lang.annotation.Annotation> annotationType() {
			return ParamsProperty.class;
		}

		@Override
		public boolean derived() {
			return false;
		}

		@Override
		public int order() {
			return 100;
		}

		@Override
		public String description() {
			return "";
		}

		@Override
		public String formulaName() {
			return "";
		}

		@Override
		public PricingUnitEnum unit() {
			return PricingUnitEnum.UNDEFINED;
		}

		@Override
		public boolean factory() {
			return false;
		}

		@Override
		public boolean structural() {
			return false;
		}

		@Override
		public boolean nested() {
			return false;
		}

		@Override
		public double def() {
			return Double.NaN;
		}

		@Override
		public String defEnum() {
			return "";
		}

		@Override
		public double min() {
			return 0;
		}

		@Override
		public double max() {
			return 1;
		}

		@Override
		public double step() {
			return 0.1;
		}

		@Override
		public boolean logScale() {
			return false;
		}
	}
}
