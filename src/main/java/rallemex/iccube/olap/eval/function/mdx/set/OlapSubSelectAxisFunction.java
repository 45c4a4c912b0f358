/*
 * Implements SubSelectAxis: the single argument is read as an integer axis number, and the
 * function returns the sub-select axis set that args gives for that number. When there is no such
 * set, it returns an empty set.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapNonScalarEntityFunction;

public class OlapSubSelectAxisFunction extends OlapNonScalarEntityFunction {
    public static final String NAME = "SubSelectAxis";

    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1) {
        @Override
        public OlapFunctionArgumentType getType(int pos) {
            return switch (pos) {
                // The axis number is taken as a plain value and not as a set.
                case 0 -> OlapFunctionArgumentType.VALUE;
                default -> super.getType(pos);
            };
        }
    };

    public OlapSubSelectAxisFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        int number = args.toInteger(context, 0);

        OlapTupleSet<OlapTuple> subSelectAxis = args.getSubSelectAxis(context, number);
        // A null from getSubSelectAxis becomes an empty set, so callers always receive a set and
        // never null.
        return subSelectAxis == null ? OlapSetFactory.empty() : subSelectAxis;
    }
}
