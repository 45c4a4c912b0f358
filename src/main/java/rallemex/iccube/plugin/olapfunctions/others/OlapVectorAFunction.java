/*
 * Collects one numeric value per set tuple into a vector whose row axis is a tuple set, using the
 * generic statistical function framework. createCalculator picks one of three calculators based on
 * whether the set is unordered and whether empty values are included. addNull and addValue receive
 * the tuples, and calculate builds the vector. The three calculators differ in where values are
 * stored and which tuples become rows. Non-numeric values are reported as a type mismatch on
 * argument position 2 and are not stored.
 */
package rallemex.iccube.plugin.olapfunctions.others;

import rallemex.common.collection.CdCollections;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapDoubleVectorAEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.set.OlapListTupleSet;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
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

/**
 * This calc may create a vector with an external set.
 */
public class OlapVectorAFunction extends OlapBaseGenericStatisticalFunction
{
    public static final String NAME = "VectorA";

    /**
     * Argument bounds 2 and 4. Position 1 is the only lambda position; other positions follow the
     * base rules.
     */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2, 4)
    {
        @Override
        public boolean isLambda(int pos)
        {
            return pos == 1;
        }
    };

    public OlapVectorAFunction()
    {
        super(NAME, ARGS);
    }

    @Override
    protected OlapSetCalculatorOneGenExpression createCalculator(final GFFunctionArgs args, final OlapTupleSet set)
    {
        boolean includeEmpty = getIncludeEmpty(args);
        // The unordered check comes first, so includeEmpty only selects a strategy for ordered
        // sets. The unordered calculator receives the flag itself.
        if (set.isUnorder()) {
            return withoutKeepingOrder(args, includeEmpty);
        }
        if (includeEmpty) {
            return withEmptyKeepingOrder(args, set);
        }
        return withoutEmptyKeepingOrder(args);
    }

    private OlapSetCalculatorOneGenExpression withoutKeepingOrder(GFFunctionArgs args, final boolean includeEmpty)
    {
        return new OlapSetCalculatorOneGenExpression() {
            // values and tuples grow together, so entry k of each belongs to the same tuple, and
            // the rows follow arrival order.
            final DoubleArrayList values = new DoubleArrayList();
            final ArrayList<OlapTuple> tuples = new ArrayList<>();

            @Override
            public int stopIterationOrdinal()
            {
                return -1;
            }

            @Override
            public void addNull(OlapTuple setTuple, int iTupleOrdinal)
            {
                // Empty cells become 0.0 only when includeEmpty is set. Otherwise the tuple is
                // dropped from both the values and the rows.
                if (includeEmpty) {
                    values.add(0d);
                    tuples.add(setTuple);
                }
            }

            @Override
            public void addValue(GFContext context, OlapTuple setTuple, int iTupleOrdinal,
                    OlapScalarEntity scalarEntity)
            {
                if (scalarEntity instanceof OlapNumericEntity numeric) {
                    values.add(numeric.doubleValue());
                    tuples.add(setTuple);
                } else {
                    // The mismatch report's return value is not used, so if it returns, the tuple
                    // and its value are left out of the vector.
                    OlapVectorAFunction.this.onFunctionArgTypeMismatchError(args.getErrorContext(context), 2,
                            "numeric", scalarEntity.getFriendlyTypeName());
                }
            }

            @Override
            public boolean isResultEmpty()
            {
                return values.isEmpty();
            }

            @Override
            public OlapEntity calculate()
            {
                // Rows are rebuilt from the collected tuples rather than the input set, so skipped
                // tuples are absent from the axis.
                OlapListTupleSet<OlapTuple> rows = OlapSetFactory.instance(tuples).asTupleList();
                return new OlapDoubleVectorAEntity(rows, values.toDoubleArray());
            }
        };
    }

    private OlapSetCalculatorOneGenExpression withEmptyKeepingOrder(final GFFunctionArgs args, final OlapTupleSet set)
    {
        return new OlapSetCalculatorOneGenExpression() {
            final DoubleArrayList values = new DoubleArrayList();

            @Override
            public int stopIterationOrdinal()
            {
                return -1;
            }

            @Override
            public void addNull(OlapTuple setTuple, int iTupleOrdinal)
            {
                // The ordinal minus one gives the slot, so ordinal 3 writes index 2. Values
                // therefore sit at their set position whatever the arrival order, and empty cells
                // store 0.0.
                CdCollections.setValue(values, iTupleOrdinal - 1, 0d);
            }

            @Override
            public void addValue(GFContext context, OlapTuple setTuple, int iTupleOrdinal,
                    OlapScalarEntity scalarEntity)
            {
                if (scalarEntity instanceof OlapNumericEntity numeric) {
                    CdCollections.setValue(values, iTupleOrdinal - 1, numeric.doubleValue());
                } else {
                    OlapVectorAFunction.this.onFunctionArgTypeMismatchError(args.getErrorContext(context), 2,
                            "numeric", scalarEntity.getFriendlyTypeName());
                }
            }

            @Override
            public boolean isResultEmpty()
            {
                return values.isEmpty();
            }

            @Override
            public OlapEntity calculate()
            {
                // The input set's own tuple list becomes the row axis, matched to the values by
                // position.
                OlapListTupleSet<? extends OlapTuple> rows = set.asTupleList();
                return new OlapDoubleVectorAEntity((OlapListTupleSet) rows, values.toDoubleArray());
            }
        };
    }

    private OlapSetCalculatorOneGenExpression withoutEmptyKeepingOrder(final GFFunctionArgs args)
    {
        return new OlapSetCalculatorOneGenExpression() {
            ArrayList<OrderedValue> list = new ArrayList<>();

            @Override
            public int stopIterationOrdinal()
            {
                return -1;
            }

            // Empty cells are ignored, so their tuples are absent from both the rows and the
            // values.
            @Override
            public void addNull(OlapTuple setTuple, int iTupleOrdinal)
            {

            }

            @Override
            public void addValue(GFContext context, OlapTuple setTuple, int iTupleOrdinal,
                    OlapScalarEntity scalarEntity)
            {
                if (scalarEntity instanceof OlapNumericEntity numeric) {
                    // The ordinal is kept so that calculate can restore set order after values
                    // arrive in any order.
                    list.add(new OrderedValue(setTuple, iTupleOrdinal, numeric.doubleValue()));
                } else {
                    OlapVectorAFunction.this.onFunctionArgTypeMismatchError(args.getErrorContext(context), 2,
                            "numeric", scalarEntity.getFriendlyTypeName());
                }
            }

            @Override
            public boolean isResultEmpty()
            {
                return list.isEmpty();
            }

            @Override
            public OlapEntity calculate()
            {

                OrderedValue[] array = list.toArray(new OrderedValue[list.size()]);
                // Sorting uses only the ordinal, and Arrays.sort on objects is stable, so equal
                // ordinals keep arrival order. Arrivals with ordinals 5, 2, 9 come out as 2, 5, 9.
                Arrays.sort(array);

                ArrayList<OlapTuple> tuples = new ArrayList<>(list.size());
                double[] values = new double[list.size()];

                // tuples and values are filled from the sorted array at the same index, keeping
                // each row aligned with its value.
                for (int i = 0; i < array.length; i++) {
                    OrderedValue entry = array[i];
                    tuples.add(entry.tuple);
                    values[i] = entry.value;
                }

                return new OlapDoubleVectorAEntity(OlapSetFactory.instance(tuples).asTupleList(), values);
            }
        };
    }

    /**
     * Holds one stored cell for the ordered, empty-skipping calculator. Comparison looks only at
     * the ordinal, never at the tuple or the value.
     */
    private class OrderedValue implements Comparable<OrderedValue>
    {
        OlapTuple tuple;
        int ordinal;
        double value;

        public OrderedValue(OlapTuple tuple, int ordinal, double value)
        {
            this.tuple = tuple;
            this.ordinal = ordinal;
            this.value = value;
        }

        @Override
        public int compareTo(OrderedValue o)
        {
            return Integer.compare(ordinal, o.ordinal);
        }
    }

}
