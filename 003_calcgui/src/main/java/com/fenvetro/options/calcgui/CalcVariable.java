/*
 * Describes a value the chart can vary or read, addressed either as a dotted path from the pricing
 * params root or as a property of one pricing instance, with reads and writes of object and double
 * values. NestedProp goes through its parent to reach the object holding the property, PricingProp
 * goes straight to its pricing, and Combo groups variables sharing one full name so one write
 * reaches all of them. Equality and hashing use only fullName.
 */
package com.fenvetro.options.calcgui;

import com.fenvetro.options.pricing.ParamsProperty;
import com.fenvetro.options.pricing.PricingParams;
import com.fenvetro.options.pricing.PricingUnit;

import java.util.ArrayList;
import java.util.List;

abstract class CalcVariable {
    /**
     * Root of nested paths; reading it returns the params themselves, and it cannot be written.
     */
    public static CalcVariable PARAMS = new ParamsProp();

    final String localName;
    final String fullName;
    final ParamsProperty annotation;
    final Class<?> type;
    final PropKind kind;
    final PropertyDescriptor propertyDescriptor;

    /**
     * The child's full name is the parent's plus a dot and the property name, e.g. Params then
     * Params.Price.
     */
    public static CalcVariable nested(CalcVariable parent, PropertyDescriptor propertyDescriptor) {
        return new NestedProp(parent, propertyDescriptor);
    }

    public static CalcVariable forPricing(PricingInstance instance, PropertyDescriptor propertyDescriptor) {
        return new PricingProp(instance, propertyDescriptor);
    }

    /**
     * Both must share a full name; nested combos are flattened into one list, and the first
     * variable supplies the name, type and reads.
     */
    public static CalcVariable combo(CalcVariable first, CalcVariable second) {
        assert first.fullName.equals(second.fullName);
        List<CalcVariable> list = new ArrayList<>();
        addToList(list, first);
        addToList(list, second);
        return new Combo(list);
    }

    private static void addToList(List<CalcVariable> list, CalcVariable calcVar) {
        if (calcVar instanceof Combo)
            list.addAll(((Combo) calcVar).list);
        else
            list.add(calcVar);
    }

    CalcVariable(String localName, String fullName, ParamsProperty annotation,
        Class<?> type, PropertyDescriptor propertyDescriptor)
    {
        this.localName = localName;
        this.fullName = fullName;
        this.annotation = annotation;
        this.type = type;
        this.kind = PropKind.forClass(type);
        this.propertyDescriptor = propertyDescriptor;
    }

    /**
     * Only variables bound to a pricing instance return one; the others give null.
     */
    public PricingInstance instance() {
        return null;
    }

    public abstract Object readObjectValue(PricingParams params);

    public abstract void writeObjectValue(PricingParams params, Object val, boolean setOnlyInParams);

    /**
     * Non-numeric values, including null, read as NaN.
     */
    public double readDoubleValue(PricingParams params) {
        Object val = readObjectValue(params);
        return val instanceof Number ? ((Number)val).doubleValue() : Double.NaN;
    }

    /**
     * Converts x to the property's own type via its PropKind before writing.
     */
    public void writeDoubleValue(PricingParams params, double x, boolean setOnlyInParams) {
        writeObjectValue(params, kind.convertToType(x), setOnlyInParams);
    }

    /**
     * Identity check here; Combo overrides it to test membership.
     */
    public boolean contains(CalcVariable calcVar) {
        return this == calcVar;
    }

    public PricingUnit unit() {
        return annotation.unit();
    }

    @Override
    public String toString() {
        return fullName;
    }

    /**
     * Two variables with the same fullName are equal even when they target different objects,
     * which is what lets Combo group them and collections treat them as one.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CalcVariable)) return false;

        CalcVariable that = (CalcVariable) o;

        return fullName.equals(that.fullName);
    }

    @Override
    public int hashCode() {
        return fullName.hashCode();
    }

    private static class ParamsProp extends CalcVariable {
        public ParamsProp() {
            super("Params", "Params", null, PricingParams.class, null);
        }

        @Override
        public Object readObjectValue(PricingParams params) {
            return params;
        }

        @Override
        public void writeObjectValue(PricingParams params, Object val, boolean setOnlyInParams) {
            throw new UnsupportedOperationException();
        }
    }

    private static class NestedProp extends CalcVariable {
        private final CalcVariable parent;

        public NestedProp(CalcVariable parent, PropertyDescriptor pd) {
            super(pd.name(), parent.fullName + "." + pd.name(),
                pd.annotation(), pd.getPropertyType(), pd);
            this.parent = parent;
        }

        /**
         * Resolves the parent first, so a deep path walks down from the params one property at a
         * time.
         */
        @Override
        public Object readObjectValue(PricingParams params) {
            return propertyDescriptor.readProp(parent.readObjectValue(params));
        }

        /**
         * The write goes to whatever object the parent resolves to; setOnlyInParams is not
         * checked.
         */
        @Override
        public void writeObjectValue(PricingParams params, Object val, boolean setOnlyInParams) {
            propertyDescriptor.writeProp(parent.readObjectValue(params), val);
        }
    }

    private static class PricingProp extends CalcVariable {
        private final PricingInstance instance;

        /**
         * The full name is the bare property name, without the Params prefix.
         */
        public PricingProp(PricingInstance instance, PropertyDescriptor pd) {
            super(pd.name(), pd.name(),
                pd.annotation(), pd.getPropertyType(), pd);
            this.instance = instance;
        }

        /**
         * Reads from the pricing instance; the params argument is not used.
         */
        @Override
        public Object readObjectValue(PricingParams params) {
            return propertyDescriptor.readProp(instance.pricing);
        }

        /**
         * Skipped when setOnlyInParams is true, leaving the pricing untouched.
         */
        @Override
        public void writeObjectValue(PricingParams params, Object val, boolean setOnlyInParams) {
            if (!setOnlyInParams)
                propertyDescriptor.writeProp(instance.pricing, val);
        }

        @Override
        public PricingInstance instance() {
            return instance;
        }
    }

    private static class Combo extends CalcVariable {
        private final List<CalcVariable> list;

        /**
         * Name, type and annotation come from the first member, and no descriptor is kept.
         */
        public Combo(List<CalcVariable> list) {
            super(list.get(0).localName, list.get(0).fullName, list.get(0).annotation, list.get(0).type, null);
            this.list = list;
        }

        @Override
        public Object readObjectValue(PricingParams params) {
            return list.get(0).readObjectValue(params);
        }

        /**
         * Writes every member so all grouped targets stay in step.
         */
        @Override
        public void writeObjectValue(PricingParams params, Object val, boolean setOnlyInParams) {
            for (CalcVariable cv : list)
                cv.writeObjectValue(params, val, setOnlyInParams);
        }

        @Override
        public double readDoubleValue(PricingParams params) {
            return list.get(0).readDoubleValue(params);
        }

        @Override
        public void writeDoubleValue(PricingParams params, double x, boolean setOnlyInParams) {
            for (CalcVariable cv : list)
                cv.writeDoubleValue(params, x, setOnlyInParams);
        }

        /**
         * list.contains goes through equals, which compares fullName, so this is true for any
         * variable with the combo's name.
         */
        @Override
        public boolean contains(CalcVariable calcVar) {
            return list.contains(calcVar);
        }
    }
}
