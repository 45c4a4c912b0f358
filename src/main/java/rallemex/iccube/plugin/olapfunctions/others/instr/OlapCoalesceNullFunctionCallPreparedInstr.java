/*
 * Implements a coalesce over its arguments that returns the first argument value that is neither
 * MDX null nor an empty tuple set. The prepared instruction builds the argument subtrees first and
 * then wraps them in the nested evaluation node, passing along the same function call, argument
 * instructions and function. At evaluation the node executes the arguments left to right and stops
 * at the first value that qualifies. Its non-empty behavior is delegated to coalesceEmpty over the
 * same argument nodes, and the shared null entity is the result when nothing qualifies.
 */
package rallemex.iccube.plugin.olapfunctions.others.instr;

import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorFactoryContext;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorOperator;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.OlapNullEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.OlapMathFunctionCallPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFMathFunctionCallNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.select.context.OlapNonEmptyBehaviorException;

public class OlapCoalesceNullFunctionCallPreparedInstr extends OlapMathFunctionCallPreparedInstr {
    /**
     * Constructor.
     *
     * @param functionCallInstr The MDX function call
     * @param functionCallArgInstrs The args Instructions
     * @param function The function
     * @param args The prepared args
     */
    public OlapCoalesceNullFunctionCallPreparedInstr(OlapFunctionCallInstr functionCallInstr,
            OlapInstr[] functionCallArgInstrs,
            OlapFunction function,
            OlapPreparedInstr[] args) {
        super(functionCallInstr, functionCallArgInstrs, function, args);
    }

    @Override
    public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
        // The argument nodes must exist before the coalesce node is built, because the node both
        // evaluates them and hands them to the non-empty behavior computation.
        GFNode[] nArgs = createArgsGFTree(context);
        return new GFCoalesceNullFunctionCallNode(markedForValueEvaluation,
                functionCallInstr,
                functionCallArgInstrs,
                function,
                nArgs);
    }

    /*
     * <PRE>
     * 
     * case CoalesceNull(set, <set> | null | number)
     * 
     * --> return first set if set not empty or number or null returned after evaluation
     * 
     * </PRE>
     */
    public static class GFCoalesceNullFunctionCallNode extends GFMathFunctionCallNode {
        /**
         * Constructor.
         *
         * @param markedForValueEvaluation Is this node marked for value evaluation ?
         * @param functionCallInstr The MDX function call
         * @param functionCallArgInstrs The args Instructions
         * @param function The function
         * @param args The args
         */
        public GFCoalesceNullFunctionCallNode(
                boolean markedForValueEvaluation,
                OlapFunctionCallInstr functionCallInstr,
                OlapInstr[] functionCallArgInstrs,
                OlapFunction function,
                GFNode[] args) {
            super(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, args);
        }

        @Override
        public S_NonEmptyBehavior nonEmptyBehavior(S_NonEmptyBehaviorFactoryContext context)
                throws OlapNonEmptyBehaviorException {
            // Non-empty analysis is not done here: the argument nodes are combined by the
            // coalesceEmpty operator, which mirrors the ordered fallback that doEvalX performs at
            // run time.
            return S_NonEmptyBehaviorOperator.coalesceEmpty(context, args);
        }

        @Override
        protected OlapEntity doEvalX(GFContext context, GFTupleEvaluator cache) {
            // Arguments are executed lazily in order. With arguments (emptySet, null, 5), the
            // first two are executed and skipped, 5 is returned, and any argument after it is
            // never executed.
            for (int ii = 0; ii < args.length; ii++) {
                OlapEntity entity = args[ii].execute(context, cache);
                if (!entity.isMdxNull()) {
                    // Any non-null value that is not a tuple set, such as a number, is returned as
                    // is with no emptiness check.
                    if (!(entity instanceof OlapTupleSet)) {
                        return entity;
                    }

                    // The entity is converted with toSet in the current context so that the
                    // emptiness test runs on its set view.
                    OlapTupleSet<? extends OlapTuple> set = entity.toSet(context);
                    if (!set._isEmpty()) {
                        return set;
                    }
                }
            }
            // Reached when there are no arguments or when every argument is MDX null or an empty
            // set.
            return OlapNullEntity.INSTANCE;
        }
    }
}
