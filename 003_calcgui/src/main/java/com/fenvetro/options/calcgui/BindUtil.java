/*
 * Wraps one or two JavaFX object properties in an ObjectBinding whose value is a function of their
 * current values, so UI code can derive an observable value without writing its own binding class.
 */
package com.fenvetro.options.calcgui;

import java.util.function.BiFunction;
import java.util.function.Function;

import javafx.beans.Observable;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ObservableValue;

class BindUtil {
    /**
     * bind registers the dependency, so any change marks the binding invalid and computeValue
     * reruns func on the next read rather than on every change.
     */
    static <T,R> ObservableValue<R> lambda(ObjectProperty<T> dep, Function<T,R> func) {
        return new ObjectBinding<R>() {
            {
                bind(new Observable[]{dep});
            }

            @Override
            protected R computeValue() {
                return func.apply(dep.getValue());
            }
        };
    }

    static <T,U,R> ObservableValue<R> lambda(ObjectProperty<T> dep1, ObjectProperty<U> dep2, BiFunction<T,U,R> func) {
        return new ObjectBinding<R>() {
            {
                bind(new Observable[]{dep1, dep2});
            }

            @Override
            protected R computeValue() {
                return func.apply(dep1.getValue(), dep2.getValue());
            }
        };
    }
}
