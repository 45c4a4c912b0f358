/*
 * Accumulates a weighted average, summing x·y and the weights y separately, then dividing.
 * newInstance yields a fresh zeroed accumulator.
 */
package rallemex.iccube.plugin.olapfunctions.stats;

import rallemex.iccube.plugin.function.OlapPluginTwoExprStatFunctions;

public class OlapWAvgFunction implements OlapPluginTwoExprStatFunctions {
    private double sum;
    private double weight;

    @Override
    public OlapWAvgFunction newInstance() {
        return new OlapWAvgFunction();
    }

    {
        sum = 0;
        weight = 0;
    }

    @Override
    public void addValue(double valueX, double valueY) {
        sum += valueX * valueY;
        weight += valueY;
    }

    @Override
    public boolean isResultEmpty() {
        // A zero total weight, including weights that cancel out, counts as empty, since calculate
        // would otherwise divide by zero.
        return weight == 0;
    }

    @Override
    public double calculate() {
        return sum / weight;
    }
}
