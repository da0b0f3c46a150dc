package com.fenvetro.options.pricing;

import com.fenvetro.options.function.Function;
import com.fenvetro.options.util.BrentRootSolver;

import java.util.Arrays;

/**
 * A zero-coupon yield curve bootstrapped from par yields of coupon bonds. The curve holds a
 * continuously compounded zero rate at each input maturity, interpolated linearly between
 * them and kept flat outside; the discount factor to t is exp(-rate(t) * t).
 */
public class YieldCurve {

    /** How the coupons of a bond are discounted while its maturity's rate is solved for. */
    public enum BootstrappingMode {
        /** Every cash flow of a bond at the bond's own rate: the rate is its yield to maturity. */
        CONSTANT_RATE,
        /** Each cash flow at the curve's rate for its own time, built from the shorter bonds. */
        CHANGING_RATE
    }

    // Cash flows closer than this to 0 are left out, so rounding adds no empty coupon period.
    private static final double TIME_EPS = 1e-9;

    private final double[] maturities;
    private final double[] rates;

    private YieldCurve(double[] maturities, double[] rates) {
        this.maturities = maturities;
        this.rates = rates;
    }

    /**
     * Finds for each maturity the zero rate at which a bond with principal 1, paying its yield
     * couponsPerYear times a year (counted back from maturity, so the first period may be
     * short and pays in proportion to its length), is worth exactly 1.
     *
     * @param maturities increasing maturities in years.
     * @param yields the par coupon yields for these maturities, as fractions.
     */
    public static YieldCurve bootstrap(double[] maturities, double[] yields, int couponsPerYear,
                                       BootstrappingMode mode) {
        if (maturities.length != yields.length)
            throw new IllegalArgumentException("Need one yield per maturity");
        int n = maturities.length;
        double[] rates = new double[n];
        BrentRootSolver solver = new BrentRootSolver();
        for (int i = 0; i < n; i++) {
            int node = i;
            // The curve so far: nodes 0..i, the last one being solved for.
            YieldCurve curve = new YieldCurve(Arrays.copyOf(maturities, i + 1), rates);
            rates[i] = solver.findSolution(r -> {
                rates[node] = r;
                return bondPrice(maturities[node], yields[node], couponsPerYear,
                        t -> mode == BootstrappingMode.CONSTANT_RATE ? Math.exp(-r * t)
                                : curve.getDiscountFactor(t)) - 1;
            }, -1, 1);
        }
        return new YieldCurve(maturities.clone(), rates);
    }

    private static double bondPrice(double maturity, double yield, int couponsPerYear,
                                    Function discountFactor) {
        double period = 1.0 / couponsPerYear;
        double price = discountFactor.value(maturity);
        // coupons from the last one back to the first
        for (int j = 0; maturity - j * period > TIME_EPS; j++) {
            double t = maturity - j * period;
            double accrual = Math.min(period, t);
            price += accrual * yield * discountFactor.value(t);
        }
        return price;
    }

    /**
     * @return the continuously compounded zero rate for the given maturity.
     */
    public double getYield(double maturity) {
        int n = maturities.length;
        if (maturity <= maturities[0])
            return rates[0];
        for (int i = 1; i < n; i++) {
            if (maturity <= maturities[i]) {
                double w = (maturity - maturities[i - 1]) / (maturities[i] - maturities[i - 1]);
                return rates[i - 1] + w * (rates[i] - rates[i - 1]);
            }
        }
        return rates[n - 1];
    }

    /**
     * @return the value now of 1 paid at time t.
     */
    public double getDiscountFactor(double t) {
        return Math.exp(-getYield(t) * t);
    }
}
