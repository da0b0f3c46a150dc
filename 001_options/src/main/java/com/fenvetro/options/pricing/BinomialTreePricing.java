package com.fenvetro.options.pricing;

/**
 * European and American calls and puts on a recombining binomial tree of the underlying, with
 * exercise checked at every node of an American option. The Cox-Ross-Rubinstein tree moves by
 * e^(+-sigma sqrt(dt)); the Leisen-Reimer tree (1996) chooses its moves by the Peizer-Pratt
 * inversion of the normal distribution so that it converges much faster, and uses an odd step
 * count (an even one is raised by one). DELTA and GAMMA come from the nodes after the first and
 * second step, the other derivatives from finite differences.
 */
public class BinomialTreePricing extends Pricing {

    public enum Variant {
        COX_ROSS_RUBINSTEIN_TREE, LEISEN_REIMER_TREE
    }

    private Variant variant = Variant.LEISEN_REIMER_TREE;
    private int nSteps = 1000;
    /**
     * The tree of the last computed price, with the params it was built for and their change
     * stamp then.
     */
    private Tree lastTree;
    private PricingParams lastTreeParams;
    private long lastTreeModCount;

    @ParamsProperty(description = "Tree")
    public Variant getVariant() {
        return variant;
    }

    public void setVariant(Variant variant) {
        this.variant = variant;
        rebuildFiniteDifferenceDerivatives();
    }

    @ParamsProperty(description = "Number of time steps", min = 10, max = 10000, step = 100)
    public int getNSteps() {
        return nSteps;
    }

    public void setNSteps(int nSteps) {
        this.nSteps = nSteps;
        rebuildFiniteDifferenceDerivatives();
    }

    @Override
    public PricingType type() {
        return PricingTypeEnum.BINOMIAL_TREE;
    }

    @Override
    public boolean isApplicable(PricingParams params) {
        return params.getModel() == ProcessModel.LOG_NORMAL &&
            (params.getStyle() == OptionStyle.EUROPEAN || params.getStyle() == OptionStyle.AMERICAN) &&
            !(params.getOption() instanceof BarrierOptionParams) && EarlyExercise.payoffSign(params) != 0;
    }

    @Override
    protected double computePriceImpl(PricingParams params) {
        lastTree = new Tree(params);
        lastTreeParams = params;
        lastTreeModCount = params.modCount();
        return lastTree.price;
    }

    @Override
    protected double getImpl(PricingParams params, PricingResult result) {
        // the tree's delta and gamma while there is a price
        if ((result == PricingResult.DELTA || result == PricingResult.GAMMA) &&
            !Double.isNaN(super.getImpl(params, PricingResult.PRICE)))
        {
            Tree tree = params == lastTreeParams && params.modCount() == lastTreeModCount ? lastTree : new Tree(params);
            return result == PricingResult.DELTA ? tree.delta : tree.gamma;
        }
        return super.getImpl(params, result);
    }

    @Override
    protected Pricing cloneDerivativeNode() {
        BinomialTreePricing pricing = new BinomialTreePricing();
        pricing.variant = variant;
        pricing.nSteps = nSteps;
        return pricing;
    }

    @Override
    protected void appendToString(StringBuilder sb) {
        sb.append("|variant=").append(variant).append(",nSteps=").append(nSteps);
    }

    /**
     * Leisen and Reimer's Peizer-Pratt inversion (method 2), the probability h(z) of at least
     * (n + 1) / 2 up moves in n steps that matches N(z):
     * 1/2 + sign(z) / 2 sqrt(1 - e), e = exp(-(z / (n + 1/3 + 0.1 / (n + 1)))^2 (n + 1/6)).
     * @return log h(z), or log(1 - h(z)) if not up; the smaller of the two is computed as
     * e / (2 (1 + sqrt(1 - e))), which keeps its precision far in the tails.
     */
    private static double logPeizerPratt(double z, int n, boolean up) {
        double a = z / (n + 1 / 3.0 + 0.1 / (n + 1));
        double logE = -a * a * (n + 1 / 6.0);
        double logTail = logE - Math.log(2 * (1 + Math.sqrt(-Math.expm1(logE))));
        return (z < 0) == up ? logTail : Math.log1p(-Math.exp(logTail));
    }

    /**
     * The price of the option, and its delta and gamma, by backward induction through the tree.
     * Without volatility or time the option has its certain value and no tree.
     */
    private final class Tree {
        double price = Double.NaN;
        double delta = Double.NaN;
        double gamma = Double.NaN;

        Tree(PricingParams params) {
            if (!isApplicable(params))
                return;
            boolean american = params.getStyle() == OptionStyle.AMERICAN;
            double w = EarlyExercise.payoffSign(params);
            double s = params.getUnderlying();
            double k = params.getStrike();
            double t = params.getExpiration();
            double sigma = params.getVolatility();
            double r = params.getInterestRate();
            double q = params.getDividendYield();
            if (!(s > 0 && k > 0 && t >= 0 && sigma >= 0 && nSteps > 0))
                return;
            if (sigma * Math.sqrt(t) == 0) {
                price = american ? EarlyExercise.certainValue(w, s, k, t, r, q) :
                    Math.max(0, w * (s * Math.exp(-q * t) - k * Math.exp(-r * t)));
                return;
            }
            int n = variant == Variant.LEISEN_REIMER_TREE && nSteps % 2 == 0 ? nSteps + 1 : nSteps;
            double dt = t / n;
            // logarithms of the moves, probability of the up move and its complement
            double logUp;
            double logDown;
            double p;
            double pComplement;
            if (variant == Variant.LEISEN_REIMER_TREE) {
                // up = growth h(d1) / h(d2), down = growth (1 - h(d1)) / (1 - h(d2)), p = h(d2)
                double v = sigma * Math.sqrt(t);
                double d1 = (Math.log(s / k) + (r - q) * t) / v + v / 2;
                double d2 = d1 - v;
                logUp = (r - q) * dt + logPeizerPratt(d1, n, true) - logPeizerPratt(d2, n, true);
                logDown = (r - q) * dt + logPeizerPratt(d1, n, false) - logPeizerPratt(d2, n, false);
                p = Math.exp(logPeizerPratt(d2, n, true));
                pComplement = Math.exp(logPeizerPratt(d2, n, false));
            } else {
                // up = e^(sigma sqrt(dt)) = 1 / down, p = (growth - down) / (up - down)
                logUp = sigma * Math.sqrt(dt);
                logDown = -logUp;
                p = (Math.exp((r - q) * dt) - Math.exp(logDown)) / (Math.exp(logUp) - Math.exp(logDown));
                pComplement = 1 - p;
            }
            double discount = Math.exp(-r * dt);
            double pUp = discount * p;
            double pDown = discount * pComplement;
            double down = Math.exp(logDown);
            // values and underlying prices of the nodes of one time step, j up moves at index j
            double[] values = new double[n + 1];
            double[] prices = new double[n + 1];
            for (int j = 0; j <= n; j++) {
                prices[j] = s * Math.exp(j * logUp + (n - j) * logDown);
                values[j] = Math.max(0, w * (prices[j] - k));
            }
            double[] step1 = null;
            double[] step2 = null;
            for (int i = n - 1; i >= 0; i--) {
                for (int j = 0; j <= i; j++) {
                    prices[j] /= down;
                    double value = pUp * values[j + 1] + pDown * values[j];
                    values[j] = american ? Math.max(value, w * (prices[j] - k)) : value;
                }
                if (i == 2)
                    step2 = nodes(prices, values, 3);
                else if (i == 1)
                    step1 = nodes(prices, values, 2);
            }
            price = values[0];
            if (step1 != null)
                delta = (step1[3] - step1[1]) / (step1[2] - step1[0]);
            if (step2 != null) {
                double upperDelta = (step2[5] - step2[3]) / (step2[4] - step2[2]);
                double lowerDelta = (step2[3] - step2[1]) / (step2[2] - step2[0]);
                gamma = (upperDelta - lowerDelta) / ((step2[4] - step2[0]) / 2);
            }
        }

        /**
         * price0, value0, price1, value1, ... of the first count nodes.
         */
        private double[] nodes(double[] prices, double[] values, int count) {
            double[] nodes = new double[2 * count];
            for (int j = 0; j < count; j++) {
                nodes[2 * j] = prices[j];
                nodes[2 * j + 1] = values[j];
            }
            return nodes;
        }
    }
}
