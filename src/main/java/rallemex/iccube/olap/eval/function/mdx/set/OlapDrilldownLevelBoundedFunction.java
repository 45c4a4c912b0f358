/*
 * Shared base for the level drilldowns that keep only a counted number of children, such as the
 * top and bottom variants. It declares their argument layout and passes each call to a dedicated
 * prepared-instruction executor. The executor receives this function, so it can obtain the
 * subclass's sorted collection through createSortedTuples.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.collection.OlapCountBoundedSortedVTuples;
import rallemex.iccube.olap.eval.execinstr.GFDrilldownLevelBoundedFunctionCallExecutorPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;

import java.util.Comparator;

public abstract class OlapDrilldownLevelBoundedFunction extends OlapAbstractDrilldownLevelFunction {
    /**
     * Built with 2 and 4; position 1 is read as a value, position 3 as a lambda, and every other
     * position takes the type from the base class.
     */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2, 4) {
        @Override
        public boolean isLambda(final int pos) {
            return pos == 3;
        }

        @Override
        public OlapFunctionArgumentType getType(final int pos) {
            switch (pos) {
            case 1:
                return OlapFunctionArgumentType.VALUE;
            default:
                return super.getType(pos);
            }
        }
    };

    public OlapDrilldownLevelBoundedFunction(final String name) {
        super(name, ARGS);
    }

    /**
     * Subclasses decide which end of the ranking the returned collection keeps; count is passed on
     * to it unchanged.
     */
    public abstract OlapCountBoundedSortedVTuples createSortedTuples(final GFContext context, final Comparator<String> stringComparator, final int count);

    @Override
    protected OlapPreparedInstr doPrepareFunctionCall(final IOlapPrepareContext context, final OlapFunctionCallInstr callInstr, final OlapInstr[] args, final OlapPreparedInstr[] pArgs) {
        // Evaluation is handed to the bounded executor instead of the default call path, which is
        // why the subclasses' addChildren overrides only throw.
        return new GFDrilldownLevelBoundedFunctionCallExecutorPreparedInstr(callInstr, args, this, pArgs);
    }
}
