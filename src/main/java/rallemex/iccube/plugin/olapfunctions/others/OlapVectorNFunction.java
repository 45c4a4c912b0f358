/*
 * Builds a vector straight from the argument values, one slot per argument, in argument order. The
 * last argument may be EXCLUDEEMPTY or INCLUDEEMPTY; when it is, it is removed from the count and
 * not read as a value. An MDX null becomes 0 unless EXCLUDEEMPTY is given, in which case it is
 * skipped.
 */
package rallemex.iccube.plugin.olapfunctions.others;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.option.OlapOption;
import rallemex.iccube.olap.entity.scalar.OlapDoubleVectorEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapScalarEntityFunction;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;

public class OlapVectorNFunction extends OlapScalarEntityFunction {

    public static final String NAME = "VectorN";
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1, Integer.MAX_VALUE) {
        @Override
        public OlapFunctionArgumentType getType(int pos) {
            return OlapFunctionArgumentType.VALUE;
        }
    };

    public OlapVectorNFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        int count = args.size();

        // A null result means the last argument is not one of the two options and counts as a
        // value.
        OlapOption optionalOption = args.toOptionalOptionX(context, args.size() - 1, OlapOption.EXCLUDEEMPTY, OlapOption.INCLUDEEMPTY);

        if (optionalOption != null) {
            count--;
        }

        // Empties are included by default, so VectorN(1, null, 3) gives [1, 0, 3], while adding
        // EXCLUDEEMPTY gives [1, 3].
        boolean includeEmpty = optionalOption == null || optionalOption == OlapOption.INCLUDEEMPTY;

        // Capacity is only a hint; skipped nulls can leave the vector shorter than count.
        final DoubleArrayList values = new DoubleArrayList(count);

        for (int idx = 0; idx < count; idx++) {
            OlapEntity entity = args.getNonMissingArgEntity(context, idx, "numeric");

            double value;
            if (entity.isMdxNull()) {
                if (!includeEmpty) {
                    continue;
                }
                value = 0;
            } else {
                value = args.toNumericX(context, 1, entity).doubleValue();
            }
            values.add(value);
        }

        return new OlapDoubleVectorEntity(values.toDoubleArray());
    }
}
