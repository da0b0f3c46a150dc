/*
 * Fixed description of one calculation run: what to compute, the input parameters, and the x
 * variable, y result, range, point count and scale used for the chart.
 */
package com.fenvetro.options.calcgui;

import com.fenvetro.options.pricing.PricingParams;
import com.fenvetro.options.pricing.PricingResult;
import com.fenvetro.options.pricing.UniversalParams;

class CalcRequest {
    final Compute compute;
    /**
     * The caller's params are written into this request's own UniversalParams through setParams
     * rather than keeping the caller's object.
     */
    final PricingParams params = new UniversalParams();
    final CalcVariable xVariable;
    final PricingResult yResult;
    final double minX;
    final double maxX;
    final int nChartPoints;
    final VarAxisScale scale;

    public CalcRequest(Compute compute, PricingParams params, CalcVariable xVariable,
        PricingResult yResult, double minX, double maxX, int nChartPoints, VarAxisScale scale)
    {
        this.compute = compute;
        this.nChartPoints = nChartPoints;
        this.scale = scale;
        this.params.setParams(params);
        this.xVariable = xVariable;
        this.yResult = yResult;
        this.minX = minX;
        this.maxX = maxX;
    }
}
