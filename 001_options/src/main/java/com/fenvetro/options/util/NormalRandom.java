package com.fenvetro.options.util;

/**
 * A source of standard normal numbers, drawn like {@link UniformRandom} as points whose
 * coordinates {@link #next()} returns one after the other. The nested classes transform a
 * {@link UniformRandom}; dimensions and start point are set before {@link #init()}.
 */
public abstract class NormalRandom {

    protected int nDimensions = 1;
    protected int startIndex;

    /**
     * @param nDimensions number of coordinates in a point.
     */
    public void setNDimensions(int nDimensions) {
        this.nDimensions = nDimensions;
    }

    /**
     * @param startIndex number of whole points to skip at {@link #init()}.
     */
    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    /** (Re)starts the sequence with the current settings. */
    public abstract void init();

    /** @return the next coordinate. */
    public abstract double next();

    /**
     * The Box-Muller transform: each normal coordinate comes from two uniform coordinates u1,
     * u2 as sqrt(-2 ln u1) cos(2 pi u2), so the uniform source has twice the dimensions.
     */
    public static class BoxMuller extends NormalRandom {
        private final UniformRandom uniform;

        public BoxMuller(UniformRandom uniform) {
            this.uniform = uniform;
        }

        @Override
        public void init() {
            uniform.setNDimensions(2 * nDimensions);
            uniform.setStartIndex(startIndex);
            uniform.init();
        }

        @Override
        public double next() {
            double u1 = uniform.next();
            double u2 = uniform.next();
            return Math.sqrt(-2 * Math.log(u1)) * Math.cos(2 * Math.PI * u2);
        }
    }

    /**
     * The inverse transform: each coordinate is {@link Normal#invCdf(double)} of a uniform one.
     */
    public static class InvCdf extends NormalRandom {
        private final UniformRandom uniform;

        public InvCdf(UniformRandom uniform) {
            this.uniform = uniform;
        }

        @Override
        public void init() {
            uniform.setNDimensions(nDimensions);
            uniform.setStartIndex(startIndex);
            uniform.init();
        }

        @Override
        public double next() {
            return Normal.invCdf(uniform.next());
        }
    }

    /**
     * The inverse transform with antithetic variates: every point z made from a uniform point
     * is followed by its mirror -z, so each uniform point gives two normal points.
     */
    public static class InvCdfAntithetic extends NormalRandom {
        private final UniformRandom uniform;
        private double[] z;
        private int dimension;
        private boolean mirrored;

        public InvCdfAntithetic(UniformRandom uniform) {
            this.uniform = uniform;
        }

        @Override
        public void init() {
            uniform.setNDimensions(nDimensions);
            uniform.setStartIndex(startIndex / 2);
            uniform.init();
            z = new double[nDimensions];
            dimension = nDimensions;
            mirrored = true;
            if (startIndex % 2 != 0) {
                // An odd start point is the mirror of the point before it.
                draw();
                mirrored = false;
            }
        }

        private void draw() {
            for (int d = 0; d < nDimensions; d++)
                z[d] = Normal.invCdf(uniform.next());
        }

        @Override
        public double next() {
            if (dimension == nDimensions) {
                dimension = 0;
                mirrored = !mirrored;
                if (!mirrored)
                    draw();
            }
            double value = z[dimension++];
            return mirrored ? -value : value;
        }
    }
}
