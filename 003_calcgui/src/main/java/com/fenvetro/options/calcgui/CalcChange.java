/*
 * Kinds of recalculation a run may need: pricing results and fields, or the chart.
 */
package com.fenvetro.options.calcgui;

enum CalcChange {
    PARAMS, CHART;
}
