package com.fenvetro.options.pricing;

/**
 * Creates params of one kind; the values of a {@link ParamsProperty#factory() factory} property
 * implement it.
 */
public interface ParamsFactory {
    Params createParams();

    /**
     * @return the type whose properties the created params have.
     */
    Class<?> paramsInterface();
}
