/*
 * Formats property values as text: null and NaN become empty, Double goes through VarFormatter,
 * anything else through toString.
 */
package com.fenvetro.options.calcgui;

class PropUtil {
    static String format(Double val) {
        return val == null || Double.isNaN(val) ? "" : VarFormatter.INSTANCE.toString(val);
    }

    static String format(Object val) {
        if (val == null)
            return "";
        // Overloads are chosen at compile time, so a Double passed as Object is sent on by hand.
        if (val.getClass() == Double.class) {
            return format((Double)val);
        }
        return val.toString();
    }
}
