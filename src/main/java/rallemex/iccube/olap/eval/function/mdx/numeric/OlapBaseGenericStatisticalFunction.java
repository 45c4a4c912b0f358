/*
 * Base class for statistical MDX functions that take a set and an optional numeric expression.
 * Preparation wraps every call in a generic apply-lambda instruction with a Callback. In init the
 * Callback asks the subclass for a calculator, and in initX it wraps that calculator in a
 * multi-threaded one when execution is parallel. It then passes each empty or scalar value to the
 * calculator, with its tuple and ordinal. onDone returns the empty entity when there is no
 * calculator or its result is empty; otherwise it returns the calculator's result.
 */
package rallemex.iccube.olap.eval.function.mdx.numeric;

import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorFactoryContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.option.OlapOption;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.OlapGenericApplyLambdaPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.executors.GFApplyLambdaCallback;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFGenericApplyLambdaNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFOptionNode;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.function.OlapScalarEntityFunction;
import rallemex.iccube.olap.eval.function.mdx.numeric.calculators.OlapSetCalculatorOneGenExpression;
import rallemex.iccube.olap.eval.function.mdx.numeric.calculators.OlapSetCalculatorOneGenExpressionMT;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.lambda.OlapLambdaCallbackMode;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;
import rallemex.iccube.olap.eval.select.context.OlapNonEmptyBehaviorException;

/**
 * The Class BaseGenericStatisticalFunction.
 */
public abstract class OlapBaseGenericStatisticalFunction extends OlapScalarEntityFunction {

    /** The ARGS. */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1, 2) { // NOSONAR
        @Override
        public boolean isLambda(int pos) {
            // Only the second argument, the expression, is a lambda; the set at position 0 is a
            // plain argument.
            return pos == 1;
        }

        @Override
        public OlapFunctionArgumentType getType(int pos) {
            return switch (pos) {
                // The switch has only a default branch, so every position keeps the type from the
                // base argument description.
                default -> super.getType(pos);
            };
        }
    };

    /**
     * Instantiates a new base generic statistical function.
     */
    protected OlapBaseGenericStatisticalFunction(String name, OlapFunctionArgs args) {
        // Lets subclasses supply their own argument description in place of the default ARGS.
        super(name, args);
    }

    /**
     * Instantiates a new base generic statistical function with the default arguments.
     */
    public OlapBaseGenericStatisticalFunction(String name) {
        super(name, ARGS);
    }

    /**
     * Gets the processing mode.
     *
     * @return the processing mode
     */
    protected OlapLambdaCallbackMode getProcessingMode() {
        // Defaults to parallel; subclasses can override it, and the Callback reads it through
        // processingMode.
        return OlapLambdaCallbackMode.PARALLEL;
    }

    /**
     * Gets the include empty flag.
     *
     * @param args
     *            the args
     * @return the include empty
     */
    protected boolean getIncludeEmpty(GFFunctionArgs args) {
        int size = args.size();
        // Only the last argument is inspected for an option, so an option placed anywhere else has
        // no effect on the result.
        GFNode arg = args.getArg(size - 1);
        return getIncludeEmptyNode(arg);
    }

    /**
     * Gets the include empty flag.
     *
     * @param arg
     *            the args
     * @return the include empty
     */
    private boolean getIncludeEmptyNode(GFNode arg) {
        if (arg instanceof GFOptionNode) {
            GFOptionNode optionN = (GFOptionNode) arg;
            OlapOption option = optionN.getOption();
            // Only EXCLUDEEMPTY gives false; any other option, or a last argument that is not an
            // option node, gives true, so including empty values is the default.
            return option != OlapOption.EXCLUDEEMPTY;
        }

        return true;
    }

    @Override
    public S_NonEmptyBehavior nonEmptyBehavior(S_NonEmptyBehaviorFactoryContext context, GFNode[] args) throws OlapNonEmptyBehaviorException {
        // Non-empty behaviour is delegated to the shared statistics helper with the same context
        // and argument nodes.
        return nonEmptyBehaviorStats(context, args);
    }

    @Override
    protected OlapPreparedInstr doPrepareFunctionCall(IOlapPrepareContext context, OlapFunctionCallInstr callInstr, OlapInstr[] args, OlapPreparedInstr[] pArgs) {
        return new OlapGenericApplyLambdaPreparedInstr(callInstr, args, this, pArgs,
                (functionCallInstr, functionCallArgInstrs, function, internalTupleListCount, limit) -> new Callback(functionCallInstr, functionCallArgInstrs, function, internalTupleListCount, limit), -1);
    }

    /**
     * Creates the calculator.
     *
     * @param args
     *            the args
     * @param set
     *            the set
     * @return the base set calculator
     */
    protected abstract OlapSetCalculatorOneGenExpression createCalculator(GFFunctionArgs args, OlapTupleSet set);

    /**
     * The Class Callback.
     */
    private class Callback extends GFApplyLambdaCallback<GFGenericApplyLambdaNode> {

        /**
         * the calculator.
         */
        private volatile OlapSetCalculatorOneGenExpression calculator;

        /**
         * Instantiates a new callback.
         *
         * @param functionCallInstr
         *            the function call instr
         * @param functionCallArgInstrs
         *            the function call arg instrs
         * @param function
         *            the function
         * @param internalTupleListCount
         *            the internal tuple list count
         * @param limit
         *            the limit
         */
        Callback(OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapFunction function, int internalTupleListCount, int limit) {
            super(functionCallInstr, functionCallArgInstrs, function, "numeric_expression");
        }

        @Override
        public OlapLambdaCallbackMode processingMode() {
            return getProcessingMode();
        }

        @Override
        public void init(GFContext context, OlapTupleSet set, GFGenericApplyLambdaNode lambdaArg, GFFunctionArgs args) {
            // The calculator can stay null if the subclass returns none, and every later hook
            // checks for that before using it.
            calculator = createCalculator(args, set);
        }

        @Override
        public void initX(GFContext context, boolean parallel, OlapTupleSet set, GFGenericApplyLambdaNode lambdaArg, GFFunctionArgs args) {
            // Relies on init having set the calculator first. The volatile field makes the wrapped
            // calculator visible to the threads that call the later hooks.
            if (parallel) {
                if (calculator != null) {
                    calculator = new OlapSetCalculatorOneGenExpressionMT(calculator);
                }
            }
        }

        @Override
        public int stopIterationOrdinal() {
            // The calculator decides at which ordinal iteration may stop; without a calculator, -1
            // is returned.
            if (calculator != null) {
                return calculator.stopIterationOrdinal();
            }
            return -1;
        }

        @Override
        public void onEmptyValue(GFContext context, int iTupleOrdinal, OlapTuple iTuple) {
            if (calculator != null) {
                // Empty values are passed on with their tuple and ordinal, so the calculator
                // itself decides how they count.
                calculator.addNull(iTuple, iTupleOrdinal);
            }
        }

        @Override
        public void onScalarValue(GFContext context, int iTupleOrdinal, OlapTuple iTuple, OlapScalarEntity value) {
            if (calculator != null) {
                calculator.addValue(context, iTuple, iTupleOrdinal, value);
            }
        }

        @Override
        public OlapEntity onDone(GFContext context) {
            // An empty result from the calculator is reported as the empty entity, so calculate is
            // only called when there is something to compute.
            if (calculator == null || (calculator.isResultEmpty())) {
                return asEmpty();
            }

            OlapEntity value = calculator.calculate();
            return value;
        }
    }

}
