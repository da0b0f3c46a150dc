package com.fenvetro.options.pricing;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a property of params or of a pricing, given by its getter, for the forms that edit
 * it: label, unit, default value, range and how it nests.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ParamsProperty {
    /**
     * A duplicate of a value that another property holds; it gets no input of its own.
     */
    boolean derived() default false;

    int order() default 100;

    String description() default "";

    /**
     * The symbol of the value in formulas, such as "S" or "sigma".
     */
    String formulaName() default "";

    PricingUnitEnum unit() default PricingUnitEnum.UNDEFINED;

    /**
     * The value is a {@link ParamsFactory} that creates the params object holding this property.
     */
    boolean factory() default false;

    /**
     * A change of the value changes which other properties there are.
     */
    boolean structural() default false;

    /**
     * The value is params with properties of its own.
     */
    boolean nested() default false;

    /**
     * The initial value; NaN keeps the current one.
     */
    double def() default Double.NaN;

    /**
     * The initial value of an enum or case class, by its string; empty keeps the current one.
     */
    String defEnum() default "";

    double min() default 0;

    double max() default 1;

    double step() default 0.1;

    boolean logScale() default false;
}
