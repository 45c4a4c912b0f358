/*
 * Shared base for the member drilldowns that keep a counted number of children, such as the top
 * and bottom variants. It fixes their argument layout and sends each call to a dedicated
 * prepared-instruction executor. The executor receives this function, so it can call
 * createSortedTuples on the subclass.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.collection.OlapCountBoundedSortedVTuples;
import rallemex.iccube.olap.eval.execinstr.GFDrilldownMemberBoundedFunctionCallExecutorPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;

import java.util.Comparator;

public abstract class OlapDrilldownMemberBoundedFunction  extends OlapAbstractDrilldownMemberFunction {
    /**
     * Built with 3 and 5; position 2 is a value, position 3 a lambda and position 4 an option,
     * while the other positions keep the base type.
     */
    public static final OlapFunctionArgs  ARGS = new OlapFunctionArgs(3, 5) {
        @Override
        public boolean isLambda(final int pos) {
            return pos == 3;
        }

        @Override
        public boolean isOption(final int pos) {
            return pos == 4;
        }

        @Override
        public OlapFunctionArgumentType getType(final int pos) {
            switch (pos) {
            case 2:
                return OlapFunctionArgumentType.VALUE;
            default:
                return super.getType(pos);
            }
        }
    };

    public OlapDrilldownMemberBoundedFunction(final String name) {
        super(name, ARGS);
    }

    /**
     * Subclasses choose which end of the ranking the collection keeps; count is passed on to it
     * unchanged.
     */
    public abstract OlapCountBoundedSortedVTuples createSortedTuples(final GFContext context, final Comparator<String> stringComparator, final int count);

    @Override
    protected OlapPreparedInstr doPrepareFunctionCall(final IOlapPrepareContext context, final OlapFunctionCallInstr callInstr, final OlapInstr[] args, final OlapPreparedInstr[] pArgs) {
        // Routing to the bounded executor bypasses getChildren, which is why the top and bottom
        // subclasses make it throw.
        return new GFDrilldownMemberBoundedFunctionCallExecutorPreparedInstr(callInstr, args, this, pArgs);
    }
}
