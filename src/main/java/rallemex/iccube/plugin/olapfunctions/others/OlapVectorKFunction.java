/*
 * Builds a vector indexed by member key: the value of a tuple whose single member has key k goes
 * into position k, added to whatever is already there. Each tuple must hold exactly one member
 * with a non-negative Integer key, and its value must be numeric; otherwise a type mismatch error
 * is reported and the method returns without storing anything. Positions below the highest key
 * that get no value stay 0, because the fastutil list zero-fills when grown. Nulls are ignored. An
 * OutOfMemoryError while growing clears the list and reports a vector error.
 */
package rallemex.iccube.plugin.olapfunctions.others;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapDoubleVectorEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.mdx.numeric.OlapBaseGenericStatisticalFunction;
import rallemex.iccube.olap.eval.function.mdx.numeric.calculators.OlapSetCalculatorOneGenExpression;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;

public class OlapVectorKFunction extends OlapBaseGenericStatisticalFunction {

    public static final String NAME = "VectorK";

    public OlapVectorKFunction() {
        super(NAME);
    }

    @Override
    protected OlapSetCalculatorOneGenExpression createCalculator(GFFunctionArgs args, OlapTupleSet set) {
        return new OlapSetCalculatorOneGenExpression() {
            // Its size is always the highest accepted key plus one, or 0 before any value is
            // accepted.
            DoubleArrayList arrayList = new DoubleArrayList();

            @Override
            public boolean isResultEmpty() {
                return arrayList.isEmpty();
            }

            @Override
            public OlapEntity calculate() {
                // The vector runs up to the highest key: its size, not the spare capacity.
                return new OlapDoubleVectorEntity(arrayList.toDoubleArray());
            }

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
                // The key is read from member 0, so a tuple of any other width is rejected as
                // argument 0.
                if (setTuple.getMemberCount() != 1) {
                    onFunctionArgTypeMismatchError(args.getErrorContext(context), 0, "member", setTuple.getFriendlyTypeName());
                    return;
                }

                if(!(value instanceof OlapNumericEntity)) {
                    onFunctionArgTypeMismatchError(args.getErrorContext(context), 1, "numeric", value.getFriendlyTypeName());
                    return;
                }

                double valueAsDouble = ((OlapNumericEntity)value).doubleValue();
                Comparable keyValue = setTuple.getMember(0).getKeyValue();
                // Only boxed Integer keys pass; a Long or String key is rejected even if it holds
                // a small whole number.
                if(!(keyValue instanceof Integer)) {
                    onFunctionArgTypeMismatchError(args.getErrorContext(context), 0, "Integer", "all set member key needs to be an integer type, got " + keyValue.getClass().getSimpleName());
                    return;
                }
                // Unboxes the Integer checked above.
                int keyAsInt = (int)keyValue;

                // A negative key would be a negative list index. Key 0 is allowed and maps to
                // position 0.
                if(keyAsInt < 0) {
                    onFunctionArgTypeMismatchError(args.getErrorContext(context), 0, "Positive Integer", "all set member key needs to be a 'positive' integer type, got " + keyAsInt);
                    return;
                }
                try {
                    // Grows the list to key+1 slots, e.g. key 7 needs 8; values with the same key
                    // add up, so duplicates are summed.
                    arrayList.size(Math.max(arrayList.size(), keyAsInt + 1));
                    arrayList.set(keyAsInt, valueAsDouble + arrayList.getDouble(keyAsInt));
                } catch (OutOfMemoryError outOfMemoryError) {
                    // Drops the partial vector after a failed allocation. For example, key
                    // 2000000000 asks for two billion doubles.
                    arrayList.clear();
                    onFunctionError(args.getErrorContext(context), OlapErrorCode.VECTOR_ERROR, "Out of memory allocating a vector of size " + keyAsInt + " (hint : member keys not compacted {0,1,2,....n,n+1} ? )");
                }
            }
        };
    }
}
