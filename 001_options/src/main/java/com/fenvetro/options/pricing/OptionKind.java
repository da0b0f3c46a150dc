/*
 * Each constant is the factory for its kind of option: VANILLA creates plain OptionParams and
 * BARRIER creates VanillaBarrierOptionParams, and each also names the type whose properties the
 * created params have.
 */
package com.fenvetro.options.pricing;

/**
 * The kinds of options, each a factory of its params.
 */
public enum OptionKind implements ParamsFactory {
    VANILLA {
        @Override
        public Params createParams() {
            return new OptionParams();
        }

        @Override
        public Class<?> paramsInterface() {
            return OptionParams.class;
        }
    },
    BARRIER {
        @Override
        public Params createParams() {
            return new VanillaBarrierOptionParams();
        }

        @Override
        public Class<?> paramsInterface() {
            return BarrierOptionParams.class;
        }
    }
}
