package com.fenvetro.options.pricing;

import com.fenvetro.options.util.BrentRootSolver;
import com.fenvetro.options.util.FiniteDifference;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Base of all pricings. A subclass computes the price in {@link #computePriceImpl}; every other
 * result comes from {@link #getImpl}, which by default takes derivatives by finite differences of
 * prices computed by derivative nodes: clones of this pricing on params with one variable shifted.
 * Implied volatility is found by Brent's method between the minimum and maximum volatility.
 * Instances are not thread-safe.
 */
public abstract class Pricing {
    private static final double ONE_DAY = 1 / 365.0;
    private static final int ONE_DAY_NODE = -1;

    /**
     * The params of the last computation, as the caller gave them, and their change stamp then.
     */
    private PricingParams params;
    private long paramsModCount;
    /**
     * The params that the results are for: the given ones, or a copy at the implied volatility.
     */
    private PricingParams evalParams;
    private double price = Double.NaN;
    private double impliedVolatility = Double.NaN;
    private boolean impliedVolatilitySolved;
    private String volatilityCalculationError;
    FiniteDifferenceConfigs finiteDifferenceConfigs = FiniteDifferenceConfigs.DEFAULT;
    private final Map<Integer, Pricing> nodes = new HashMap<>();

    /**
     * Computes the price and makes the other results available through {@link #get}. The params
     * are not changed; changing them afterwards makes {@link #get} fail until the next compute.
     * @return the price, NaN if it cannot be computed.
     */
    public double computePrice(PricingParams params) {
        updateParams(params);
        price = computePriceImpl(params);
        return price;
    }

    /**
     * Finds the volatility at which the price equals the params' price, then makes the results
     * at that volatility available through {@link #get}.
     * @return the implied volatility, NaN if there is none.
     */
    public double computeImpliedVolatility(PricingParams params) {
        double volatility = computeImpliedVolatilityImpl(params);
        price = Double.isNaN(volatility) ? Double.NaN : getImpl(evalParams, PricingResult.PRICE);
        return volatility;
    }

    /**
     * @return the result; NaN for every result but the implied volatility while there is no
     * price.
     * @throws AssertionError if the params of the last computation were changed since.
     */
    public double get(PricingResult result) {
        if (params != null && params.modCount() != paramsModCount)
            throw new AssertionError("Params were changed after the computation of " + this);
        if (result != PricingResult.IMPLIED_VOLATILITY && Double.isNaN(price))
            return Double.NaN;
        return getImpl(evalParams, result);
    }

    public double getPrice() {
        return get(PricingResult.PRICE);
    }

    public double getInDisplayUnit(PricingResult result) {
        return result.unit().convertToDisplayUnit(get(result));
    }

    /**
     * @return the params of the last computation.
     */
    public PricingParams getParams() {
        return params;
    }

    /**
     * @return why the last implied volatility could not be found, or null.
     */
    public String getVolatilityCalculationError() {
        return volatilityCalculationError;
    }

    public FiniteDifferenceConfigs getFiniteDifferenceConfigs() {
        return finiteDifferenceConfigs;
    }

    public PricingType type() {
        return PricingTypeEnum.UNKNOWN;
    }

    /**
     * @return whether this pricing can price the option of the params.
     */
    public boolean isApplicable(PricingParams params) {
        return true;
    }

    /**
     * @return a new set of the results this pricing computes.
     */
    public Set<PricingResult> computesResults() {
        return new HashSet<>(Arrays.asList(PricingResultEnum.values()));
    }

    /**
     * "BS{LOG_NORMAL,S=100.0,...,CALL}": the type, or the class name of an unregistered pricing,
     * with the params of the last computation and what {@link #appendToString} adds.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(type() == PricingTypeEnum.UNKNOWN ? getClass().getSimpleName() : type().toString()).append('{');
        if (params != null)
            params.appendTo(sb);
        appendToString(sb);
        return sb.append('}').toString();
    }

    protected void appendToString(StringBuilder sb) {
    }

    /**
     * @return the price for the params; it must not change them.
     */
    protected abstract double computePriceImpl(PricingParams params);

    /**
     * @return a new pricing of the same kind and settings, for prices at shifted params.
     */
    protected abstract Pricing cloneDerivativeNode();

    /**
     * Starts a computation on the params: the results of the previous one are dropped.
     */
    protected void updateParams(PricingParams params) {
        this.params = params;
        paramsModCount = params.modCount();
        evalParams = params;
        price = Double.NaN;
        impliedVolatility = Double.NaN;
        impliedVolatilitySolved = false;
        volatilityCalculationError = null;
        nodes.clear();
    }

    /**
     * Drops the derivative nodes, for example when a setting of the pricing changes.
     */
    protected void rebuildFiniteDifferenceDerivatives() {
        nodes.clear();
    }

    protected double computeImpliedVolatilityImpl(PricingParams params) {
        updateParams(params);
        impliedVolatility = solveImpliedVolatility(params);
        impliedVolatilitySolved = true;
        if (!Double.isNaN(impliedVolatility)) {
            evalParams = params.copy();
            evalParams.setVolatility(impliedVolatility);
            price = computePriceImpl(evalParams);
        }
        return impliedVolatility;
    }

    /**
     * The result at the params. The price comes from the computation; derivatives come from
     * finite differences. {@link #get} answers NaN without asking while there is no price.
     */
    protected double getImpl(PricingParams params, PricingResult result) {
        if (result == PricingResult.IMPLIED_VOLATILITY)
            return impliedVolatility();
        if (result == PricingResult.PRICE)
            return price;
        if (result == PricingResult.TIME_VALUE)
            return price - intrinsicValue(params);
        if (result == PricingResult.ONE_DAY_THETA)
            return node(params, ONE_DAY_NODE, PricingVariable.EXPIRATION, params.getExpiration() - ONE_DAY).price - price;
        // b = r - q with r fixed
        if (result == PricingResult.CARRY_RHO)
            return -getImpl(params, PricingResult.PHI);
        if (result.derivesFrom() != PricingResult.PRICE)
            return Double.NaN;
        return finiteDifference(params, result);
    }

    protected double minVolatility() {
        return 0.01;
    }

    protected double maxVolatility() {
        return 10;
    }

    /**
     * @return how far from the option price a price may be and still count as equal to it.
     */
    protected double getPriceAccuracy(PricingParams params, double optionPrice) {
        return 1e-7 * Math.max(1, Math.abs(optionPrice));
    }

    private static double intrinsicValue(PricingParams params) {
        double s = params.getUnderlying();
        double k = params.getStrike();
        switch (params.getPayoff()) {
        case CALL:
            return Math.max(s - k, 0);
        case PUT:
            return Math.max(k - s, 0);
        case BINARY_CALL:
            return s > k ? 1 : 0;
        case BINARY_PUT:
            return s < k ? 1 : 0;
        default:
            return 0;
        }
    }

    /**
     * The volatility of the params while no option price is given, otherwise the volatility
     * implied by it, solved on first use by a fresh pricing so that the results stay as they are.
     */
    private double impliedVolatility() {
        if (impliedVolatilitySolved)
            return impliedVolatility;
        if (params == null || Double.isNaN(params.getPrice()))
            return params == null ? Double.NaN : params.getVolatility();
        Pricing solver = cloneDerivativeNode();
        solver.finiteDifferenceConfigs = finiteDifferenceConfigs;
        impliedVolatility = solver.computeImpliedVolatility(params);
        volatilityCalculationError = solver.volatilityCalculationError;
        impliedVolatilitySolved = true;
        return impliedVolatility;
    }

    /**
     * NaN when the price lies below the price at the minimum volatility or above the price at the
     * maximum one by more than the price accuracy; the minimum or maximum volatility when it lies
     * within the accuracy of their prices.
     */
    private double solveImpliedVolatility(PricingParams params) {
        double target = params.getPrice();
        if (Double.isNaN(target)) {
            volatilityCalculationError = "No option price";
            return Double.NaN;
        }
        double accuracy = getPriceAccuracy(params, target);
        PricingParams p = params.copy();
        double minVol = minVolatility();
        double maxVol = maxVolatility();
        double minPrice = priceAt(p, minVol);
        if (target < minPrice - accuracy) {
            volatilityCalculationError = "Price " + target + " is below " + minPrice + " at volatility " + minVol;
            return Double.NaN;
        }
        if (target <= minPrice + accuracy)
            return minVol;
        double maxPrice = priceAt(p, maxVol);
        if (target > maxPrice + accuracy) {
            volatilityCalculationError = "Price " + target + " is above " + maxPrice + " at volatility " + maxVol;
            return Double.NaN;
        }
        if (target >= maxPrice)
            return maxVol;
        try {
            BrentRootSolver solver = new BrentRootSolver();
            solver.setFunctionEpsilon(0);
            solver.setRelativeAccuracy(1e-12);
            return solver.findSolution(sigma -> priceAt(p, sigma) - target, minVol, maxVol);
        } catch (RuntimeException e) {
            volatilityCalculationError = String.valueOf(e);
            return Double.NaN;
        }
    }

    private double priceAt(PricingParams p, double volatility) {
        p.setVolatility(volatility);
        return computePriceImpl(p);
    }

    /**
     * The derivative by the first variable the result differentiates by, of the result that is
     * left: weights of the variable's stencil times that result at the stencil's points. Each
     * derivative by expiration changes the sign.
     */
    private double finiteDifference(PricingParams params, PricingResult result) {
        PricingVariable var = result.derivesWithRespect().iterator().next();
        int order = result.partialDerivativeOrder(var);
        PricingResult lower = result;
        for (int i = 0; i < order; i++)
            lower = lower.integrateBy(var);
        FiniteDifferenceConfig config = finiteDifferenceConfigs.getConfig(var);
        FiniteDifference.Weights weights = config.weights(order);
        double x = params.get(var);
        // a step that x + step represents exactly
        double h = (x + config.step(x)) - x;
        double sum = 0;
        for (int i = 0; i < weights.nPoints(); i++) {
            double weight = weights.weight(i);
            if (weight == 0)
                continue;
            double point = weights.point(i);
            double value = point == 0 ? getImpl(params, lower) :
                node(params, var.ordinal() * 64 + 32 + (int) Math.round(2 * point), var, x + point * h).get(lower);
            sum += weight * value;
        }
        double derivative = sum / Math.pow(h, order);
        return var == PricingVariable.EXPIRATION && order % 2 == 1 ? -derivative : derivative;
    }

    /**
     * The node priced at the params with the variable set to the value, created on first use and
     * kept under the key: the variable and the stencil point in half steps, or ONE_DAY_NODE.
     * Rates are set with the drift given by the dividend yield, so that r and q move alone.
     */
    private Pricing node(PricingParams params, int key, PricingVariable var, double value) {
        Pricing node = nodes.get(key);
        if (node == null) {
            node = cloneDerivativeNode();
            node.finiteDifferenceConfigs = finiteDifferenceConfigs;
            PricingParams p = params.copy();
            p.setDriftSpec(ProcessDriftSpec.DIVIDEND_YIELD);
            p.setPrice(Double.NaN);
            p.set(var, value);
            node.computePrice(p);
            nodes.put(key, node);
        }
        return node;
    }
}
