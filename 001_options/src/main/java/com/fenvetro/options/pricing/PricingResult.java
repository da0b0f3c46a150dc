package com.fenvetro.options.pricing;

import java.util.Set;

/**
 * A value that a pricing computes: the price, its partial derivatives by the pricing variables
 * (the Greeks), and a few other results. Derivatives by expiration carry the opposite sign, so
 * THETA is -dV/dt. Named results are the constants of {@link PricingResultEnum}; a derivative
 * without a name is printed as its formula, for example "D^4V/DS^4". The interface has no default
 * methods, so that it can be initialized after the enum its constants refer to.
 */
public interface PricingResult {
    PricingResult PRICE = PricingResultEnum.PRICE;
    PricingResult TIME_VALUE = PricingResultEnum.TIME_VALUE;
    PricingResult IMPLIED_VOLATILITY = PricingResultEnum.IMPLIED_VOLATILITY;
    PricingResult DELTA = PricingResultEnum.DELTA;
    PricingResult GAMMA = PricingResultEnum.GAMMA;
    PricingResult THETA = PricingResultEnum.THETA;
    PricingResult ONE_DAY_THETA = PricingResultEnum.ONE_DAY_THETA;
    PricingResult VEGA = PricingResultEnum.VEGA;
    PricingResult RHO = PricingResultEnum.RHO;
    PricingResult PHI = PricingResultEnum.PHI;
    PricingResult CARRY_RHO = PricingResultEnum.CARRY_RHO;
    PricingResult SPEED = PricingResultEnum.SPEED;
    PricingResult VANNA = PricingResultEnum.VANNA;
    PricingResult VOMMA = PricingResultEnum.VOMMA;
    PricingResult ULTIMA = PricingResultEnum.ULTIMA;
    PricingResult ZOMMA = PricingResultEnum.ZOMMA;
    PricingResult DVANNA_DVOL = PricingResultEnum.DVANNA_DVOL;
    PricingResult CHARM = PricingResultEnum.CHARM;
    PricingResult VETA = PricingResultEnum.VETA;
    PricingResult COLOR = PricingResultEnum.COLOR;
    PricingResult TOTTO = PricingResultEnum.TOTTO;
    PricingResult DTHETA_DT = PricingResultEnum.DTHETA_DT;
    PricingResult STRIKE_DELTA = PricingResultEnum.STRIKE_DELTA;
    PricingResult RND = PricingResultEnum.RND;
    PricingResult UP_BOUNDARY = PricingResultEnum.UP_BOUNDARY;
    PricingResult DN_BOUNDARY = PricingResultEnum.DN_BOUNDARY;

    /**
     * @return how many times the price is differentiated by the variable; 0 for results that are
     * not derivatives of the price.
     */
    int partialDerivativeOrder(PricingVariable var);

    /**
     * @return PRICE for the price and its derivatives, the result itself otherwise.
     */
    PricingResult derivesFrom();

    /**
     * @return the Greek letter of the result, or an empty string.
     */
    String greekSymbol();

    PricingUnit unit();

    int totalDerivativeOrder();

    /**
     * @return a new mutable set of the variables that the price is differentiated by.
     */
    Set<PricingVariable> derivesWithRespect();

    PricingResult differentiateBy(PricingVariable var);

    /**
     * Undoes one differentiation by the variable.
     * @throws IllegalArgumentException if the result is not differentiated by it.
     */
    PricingResult integrateBy(PricingVariable var);

    /**
     * @param display true for the form shown to people (with the partial sign), false for the
     * plain form such as "D^2V/DSDK".
     */
    String toFormulaString(boolean display);
}
