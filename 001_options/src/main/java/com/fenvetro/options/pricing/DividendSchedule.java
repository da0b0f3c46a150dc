package com.fenvetro.options.pricing;

/**
 * When discrete cash dividends are paid: never, or once. Each schedule is a factory of its
 * dividend params.
 */
public enum DividendSchedule implements ParamsFactory {
    NONE, SINGLE;

    @Override
    public Params createParams() {
        return new VanillaDividendParams(this);
    }

    @Override
    public Class<?> paramsInterface() {
        return DividendParams.class;
    }
}
