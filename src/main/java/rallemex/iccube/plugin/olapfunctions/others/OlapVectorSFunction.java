/*
 * Collects the non-null argument values into a comparable vector, in argument order. Every
 * argument is read as a value. MDX nulls are dropped with no slot, so VectorS(1, null, "a") holds
 * two entries. Each value must implement Comparable; the first that doesn't ends evaluation with a
 * type mismatch error for its position, and no vector is built.
 */
package rallemex.iccube.plugin.olapfunctions.others;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapComparableVectorEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapScalarEntityFunction;

import java.util.ArrayList;
import java.util.List;

public class OlapVectorSFunction extends OlapScalarEntityFunction {

    public static final String NAME = "VectorS";
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1, Integer.MAX_VALUE) {
        @Override
        public OlapFunctionArgumentType getType(int pos) {
            return OlapFunctionArgumentType.VALUE;
        }
    };

    public OlapVectorSFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        int count = args.size();

        final List<Comparable> values = new ArrayList<>();

        for (int idx = 0; idx < count; idx++) {
            OlapEntity entity = args.getNonMissingArgEntity(context, idx, "numeric");

            if (!entity.isMdxNull()) {
                // Converts the argument at the same index to a scalar and takes its raw value for
                // the Comparable check.
                OlapScalarEntity<?> val = args.toValue(context, idx, "scalar");
                Object value = val.asValue();

                if (!(value instanceof Comparable)) {
                    // Returns the error result at once, so values gathered from earlier arguments
                    // are discarded.
                    return onFunctionArgTypeMismatchError(context, idx, "comparable", value.getClass().getSimpleName());
                } else {
                    values.add((Comparable) value);
                }
            }
        }

        return new OlapComparableVectorEntity(values, true);
    }
}
