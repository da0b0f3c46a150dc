/*
 * Sorts a property's Java type into a kind and converts numeric values to that type. Primitives
 * match by exact class, so boxed types such as Integer fall through to OTHER. CASE_CLASS is tested
 * before ENUM, so an enum implementing CaseClass counts as CASE_CLASS.
 */
package com.fenvetro.options.calcgui;

import com.fenvetro.options.pricing.Params;
import com.fenvetro.options.pricing.Pricing;
import com.fenvetro.options.util.CaseClass;

/**
 * Property kind.
 */
enum PropKind {
    INT,
    LONG,
    DOUBLE,
    BOOLEAN,
    CASE_CLASS,
    ENUM,
    PARAMS,
    PRICING,
    OTHER;

    public static PropKind forClass(Class<?> c) {
        if (c == int.class)
            return INT;
        if (c == long.class)
            return LONG;
        if (c == double.class)
            return DOUBLE;
        if (c == boolean.class)
            return BOOLEAN;
        if (CaseClass.class.isAssignableFrom(c))
            return CASE_CLASS;
        if (Enum.class.isAssignableFrom(c))
            return ENUM;
        if (Params.class.isAssignableFrom(c))
            return PARAMS;
        if (Pricing.class.isAssignableFrom(c))
            return PRICING;
        return OTHER;
    }

    public Object convertToType(double val) {
        switch (this) {
        // The cast truncates toward zero: 2.9 gives 2, -2.9 gives -2, NaN gives 0.
        case INT: return (int) val;
        case LONG: return (long) val;
        case DOUBLE: return val;
        default: return null;
        }
    }

    public Object convertToType(Object val) {
        switch (this) {
        case INT:
        case LONG:
        case DOUBLE:
            // A value that is not a Number becomes NaN, which gives 0 for INT and LONG and NaN for
            // DOUBLE.
            return convertToType(val instanceof Number ? ((Number) val).doubleValue() : Double.NaN);
        default:
            // Non-numeric kinds return the value unchanged.
            return val;
        }
    }
}
