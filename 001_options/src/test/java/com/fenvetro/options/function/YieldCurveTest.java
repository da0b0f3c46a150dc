/*
 * Tests YieldCurve.bootstrap from par yields with semiannual coupons, in both constant-rate and
 * changing-rate modes. For each input maturity, a bond paying the given yield is rebuilt as
 * principal plus coupons and discounted with the resulting curve, and it must be worth 1 within
 * 1e-5. checkPrice uses the curve's discount factor at every payment date. checkPriceConstant
 * instead discounts all payments with exp(-r t) at the single rate getYield gives for that bond's
 * maturity.
 */
package com.fenvetro.options.function;

import com.fenvetro.options.pricing.YieldCurve;

import java.util.stream.DoubleStream;

import junit.framework.TestCase;

public class YieldCurveTest extends TestCase {

    private static final double EPS = 1e-5;

    private static final int SEMIANNUAL = 2;

    public void testBootstrap() throws Exception {
        double[] maturity = {1.0, 2.0, 3.0, 5.0, 7.0, 10.0, 20.0, 30.0};
        double[] input = percentToFractions(0.60, 0.78, 0.91, 1.18, 1.44, 1.57, 1.90, 2.23);
        
        YieldCurve constantResult = YieldCurve.bootstrap(maturity, input, SEMIANNUAL, YieldCurve.BootstrappingMode.CONSTANT_RATE);
        checkPricesConstant(maturity, input, constantResult);
        
        YieldCurve changingResult = YieldCurve.bootstrap(maturity, input, SEMIANNUAL, YieldCurve.BootstrappingMode.CHANGING_RATE);
        checkPrices(maturity, input, changingResult);
    }

    public void testBootstrap2() throws Exception {
        double[] maturity = {1.0/12.0, .25, .5, 1.0, 2.0, 3.0, 5.0, 7.0, 10.0, 20.0, 30.0};
        double[] input = percentToFractions(0.20, 0.29, 0.49, 0.60, 0.74, 0.87, 1.20, 1.51, 1.71, 2.13, 2.48);
        
        YieldCurve constantResult = YieldCurve.bootstrap(maturity, input, SEMIANNUAL, YieldCurve.BootstrappingMode.CONSTANT_RATE);
        checkPricesConstant(maturity, input, constantResult);
        
        YieldCurve changingResult = YieldCurve.bootstrap(maturity, input, SEMIANNUAL, YieldCurve.BootstrappingMode.CHANGING_RATE);
        checkPrices(maturity, input, changingResult);
    }
    
    /**
     * Converts percent quotes to fractions; for example, 0.60 becomes 0.006.
     */
    private double[] percentToFractions(double... x) {
        return DoubleStream.of(x)
            .map(percent -> percent / 100.)
            .toArray();
    }

    private void checkPrices(double[] maturity, double[] yields, YieldCurve yieldCurve) {
        int n = maturity.length;
        assertEquals(n, yields.length);
        for (int i = 0; i < n; i++) {
            checkPrice(maturity[i], yields[i], yieldCurve);
        }
    }

    private void checkPricesConstant(double[] maturity, double[] yields, YieldCurve yieldCurve) {
        int n = maturity.length;
        assertEquals(n, yields.length);
        for (int i = 0; i < n; i++) {
            // The curve's yield at this maturity serves as one continuously compounded rate for
            // all payment dates of the bond.
            checkPriceConstant(maturity[i], yields[i], yieldCurve.getYield(maturity[i]));
        }
    }
    
    private void checkPrice(double maturity, double yield, YieldCurve yieldCurve) {
        // Counts the semiannual coupons. EPS stops an exact multiple of half a year from adding an
        // extra coupon: maturity 1.0 gives (int)1.99999 + 1 = 2, and maturity 0.25 gives 0 + 1 =
        // 1.
        int nCoupons = (int) (maturity * SEMIANNUAL - EPS) + 1;
        double cash = yieldCurve.getDiscountFactor(maturity);
        double currentTime = 0;
        for (int i = 0; i < nCoupons; i++) {
            // Coupon dates run backwards from maturity in half-year steps, so any short stub falls
            // in the first period. For maturity 1/12, the only coupon is at 1/12.
            double couponMaturity = maturity - (nCoupons - i - 1) * 1.0 / SEMIANNUAL;
            // Each coupon accrues the yield over the time since the previous payment, so a stub
            // pays a matching fraction; maturity 1/12 at 0.2% pays 0.002/12.
            double couponPayment = (couponMaturity - currentTime) * yield;
            cash += couponPayment * yieldCurve.getDiscountFactor(couponMaturity);
            currentTime = couponMaturity;
        }
        // With principal 1 and coupons at the par yield, the discounted cash flows must sum to 1.
        assertEquals("Checking cash flows for bond with maturity=" + maturity + ", with yield=" + yield, 1.0, cash, EPS);
    }

    private void checkPriceConstant(double maturity, double yield, double rate) {
        int nCoupons = (int) (maturity * SEMIANNUAL - EPS) + 1;
        double cash = Math.exp(-rate * maturity);
        double currentTime = 0;
        for (int i = 0; i < nCoupons; i++) {
            double couponMaturity = maturity - (nCoupons - i - 1) * 1.0 / SEMIANNUAL;
            double couponPayment = (couponMaturity - currentTime) * yield;
            cash += couponPayment * Math.exp(-rate * couponMaturity);
            currentTime = couponMaturity;
        }
        assertEquals("Checking cash flows for bond with maturity=" + maturity + ", with yield=" + yield, 1.0, cash, EPS);
    }
}
