/*
 * What the calculation solves for, each with the dotted full name of the parameter it fills.
 */
package com.fenvetro.options.calcgui;

enum Compute {
    PRICE("Params.Price"),
    IMPLIED_VOLATILITY("Params.Process.Volatility");

    final String fullPropName;

    Compute(String fullPropName) {
        this.fullPropName = fullPropName;
    }
}
