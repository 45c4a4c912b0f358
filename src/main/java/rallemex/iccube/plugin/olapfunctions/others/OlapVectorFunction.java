/*
 * Builds a numeric vector by evaluating an expression for each tuple of a set, using one of three
 * calculators chosen by whether the set is unordered and whether empty cells count. Each
 * calculator collects results through addNull and addValue, which receive the tuple's ordinal,
 * then reports emptiness and turns what it holds into an OlapDoubleVectorEntity in calculate. For
 * an unordered set, values are appended as they arrive. For an ordered set, values are placed by
 * ordinal: written straight into a slot when empties count, or collected with their ordinals and
 * sorted when empties are dropped. In all three calculators, a non-numeric value raises a type
 * mismatch error against argument position 2.
 */
package rallemex.iccube.plugin.olapfunctions.others;

import rallemex.common.collection.CdCollections;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapDoubleVectorEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.mdx.numeric.OlapBaseGenericStatisticalFunction;
import rallemex.iccube.olap.eval.function.mdx.numeric.calculators.OlapSetCalculatorOneGenExpression;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;

import java.util.ArrayList;
import java.util.Arrays;

public class OlapVectorFunction extends OlapBaseGenericStatisticalFunction {

    public static final String NAME = "Vector";
    /**
     * Accepts 2 to 4 arguments, and only position 1 is reported as a lambda.
     */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2, 4) {
        @Override
        public boolean isLambda(int pos) {
            return pos == 1;
        }
    };


    public OlapVectorFunction() {
        super(NAME, ARGS);
    }

    @Override
    protected OlapSetCalculatorOneGenExpression createCalculator(GFFunctionArgs args, OlapTupleSet set) {
        final boolean includeEmpty = getIncludeEmpty(args);

        // An unordered set needs no ordinal positions, so one appending calculator serves both
        // empty modes; it checks includeEmpty itself.
        if (set.isUnorder()) {
            return withoutKeepingOrder(args, includeEmpty);
        } else {
            if (includeEmpty) {
                return withEmptyKeepingOrder(args);
            } else {
                return withoutEmptyKeepingOrder(args);
            }
        }
    }

    /**
     * Values are appended in call order. A null adds 0 only when includeEmpty is set; otherwise it
     * leaves no trace.
     */
    private OlapSetCalculatorOneGenExpression withoutKeepingOrder(GFFunctionArgs args, boolean includeEmpty) {
        return new OlapSetCalculatorOneGenExpression() {

            // Captured per calculator instance, so each calculator built here starts from an empty
            // list.
            final DoubleArrayList values = new DoubleArrayList();

            @Override
            public int stopIterationOrdinal() {
                return -1;
            }

            @Override
            public void addNull(OlapTuple setTuple, int iTupleOrdinal) {
                if (includeEmpty) {
                    values.add(0D);
                }
            }

            @Override
            public void addValue(GFContext context, OlapTuple setTuple, int iTupleOrdinal, OlapScalarEntity value) {
                if (value instanceof OlapNumericEntity numeric) {
                    values.add(numeric.doubleValue());
                } else {
                    onFunctionArgTypeMismatchError(args.getErrorContext(context), 2, "numeric", value.getFriendlyTypeName());
                }
            }

            @Override
            public boolean isResultEmpty() {
                return values.isEmpty();
            }

            @Override
            public OlapEntity calculate() {
                return new OlapDoubleVectorEntity(values.toDoubleArray());
            }
        };
    }

    /**
     * Ordered with empties: every tuple owns the slot given by its ordinal, so nulls must still
     * fill their slot.
     */
    private OlapSetCalculatorOneGenExpression withEmptyKeepingOrder(GFFunctionArgs args) {
        return new OlapSetCalculatorOneGenExpression() {

            final DoubleArrayList values = new DoubleArrayList();

            @Override
            public int stopIterationOrdinal() {
                return -1;
            }

            @Override
            public void addNull(OlapTuple setTuple, int iTupleOrdinal) {
                // Ordinals are treated as starting at 1, so ordinal 3 writes index 2. Storing 0
                // keeps later values at their own positions.
                CdCollections.setValue(values, iTupleOrdinal - 1, 0D);
            }

            @Override
            public void addValue(GFContext context, OlapTuple setTuple, int iTupleOrdinal, OlapScalarEntity value) {
                if (value instanceof OlapNumericEntity numeric) {
                    // Same indexing as for nulls, so a value and a null never shift each other.
                    CdCollections.setValue(values, iTupleOrdinal - 1, numeric.doubleValue());
                } else {
                    onFunctionArgTypeMismatchError(args.getErrorContext(context), 2, "numeric", value.getFriendlyTypeName());
                }
            }

            @Override
            public boolean isResultEmpty() {
                return values.isEmpty();
            }

            @Override
            public OlapEntity calculate() {
                return new OlapDoubleVectorEntity(values.toDoubleArray());
            }
        };
    }

    /**
     * Ordered without empties: dropped nulls leave gaps in the ordinals, so positions can't be
     * used as indexes. Each value is kept with its ordinal, and the pairs are sorted once in
     * calculate.
     */
    private OlapSetCalculatorOneGenExpression withoutEmptyKeepingOrder(GFFunctionArgs args) {
        return new OlapSetCalculatorOneGenExpression() {

            ArrayList<OrderedValue> list = new ArrayList<>();

            @Override
            public int stopIterationOrdinal() {
                return -1;
            }

            @Override
            public void addNull(OlapTuple setTuple, int iTupleOrdinal) {
                // NOP
            }

            @Override
            public void addValue(GFContext context, OlapTuple setTuple, int iTupleOrdinal, OlapScalarEntity value) {
                if (value instanceof OlapNumericEntity numeric) {
                    list.add(new OrderedValue(iTupleOrdinal, numeric.doubleValue()));
                } else {
                    onFunctionArgTypeMismatchError(args.getErrorContext(context), 2, "numeric", value.getFriendlyTypeName());
                }
            }

            @Override
            public boolean isResultEmpty() {
                return list.isEmpty();
            }

            @Override
            public OlapEntity calculate() {
                // Sized from the list, so an empty list gives an empty array and an empty vector.
                final OrderedValue[] array = list.toArray(new OrderedValue[list.size()]);

                // sort array based on ordinal
                Arrays.sort(array);

                // populate values
                final double[] values = new double[list.size()];
                // Copies the values in sorted order and discards the ordinals. For example, pairs
                // (5, 2.0) and (2, 7.0) sort to ordinals 2 then 5 and give [7.0, 2.0].
                for (int i = 0; i < array.length; i++) {
                    OrderedValue orderedValue = array[i];
                    values[i] = orderedValue.value;
                }

                return new OlapDoubleVectorEntity(values);
            }
        };
    }

    /**
     * Pairs a tuple ordinal with its value for the sort in withoutEmptyKeepingOrder. Comparison
     * uses the ordinal alone, and equal ordinals compare as 0.
     */
    private class OrderedValue implements Comparable<OrderedValue> {
        int ordinal;
        double value;

        public OrderedValue(int ordinal, double value) {
            this.ordinal = ordinal;
            this.value = value;
        }

        @Override
        public int compareTo(OrderedValue o) {
            return Integer.compare(ordinal, o.ordinal);
        }
    }
}
