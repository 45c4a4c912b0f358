/*
 * Evaluates a call to a function declared in MDX. The call node evaluates the argument nodes in
 * the caller's context and checks their count against the function's declared range. Each argument
 * is converted to a scalar when its declared type is a value, and stored in constant form. A call
 * frame holding those values is then pushed on the context, the referenced body node is executed,
 * and the frame is popped. Argument-reference nodes inside the body read the values from that
 * frame. Subclasses override the frame step, as the const variant does.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.exception.OlapFunctionEvaluationException;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;

import org.jetbrains.annotations.Nullable;

public class GFDeclaredFunctionCallNode extends GFFunctionCallNode {

    /**
     * This points to the body node. It is resolved through getReferenced on every call rather than
     * held as a node.
     */
    private final GFNodeRef bodyRef;

    public GFDeclaredFunctionCallNode(
            boolean markedForValueEvaluation,
            OlapFunctionCallInstr functionCallInstr,
            OlapInstr[] functionCallArgInstrs,
            OlapFunction function,
            GFNode[] args,
            GFNodeRef bodyRef) {
        super(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, args);
        this.bodyRef = bodyRef;
    }

    @Override
    protected OlapEntity doEvaluate(GFContext context, GFTupleEvaluator evaluator) {
        // Arguments are evaluated before the frame is pushed, so argument expressions see the
        // caller's frame, not the callee's.
        OlapEntity[] params = doEvalParams(context, evaluator);
        OlapEntity res = doEvaluateWithParams(context, evaluator, params);
        return res;
    }

    @Nullable
    private OlapEntity[] doEvalParams(GFContext context, GFTupleEvaluator cache) {
        OlapEntity[] params;
        // A call without arguments pushes a frame with null params instead of an empty array, and
        // skips the count check.
        if (args.length > 0) {
            params = executeDeclaredFunctionArgs(context, cache, function, args);
        } else {
            params = null;
        }
        return params;
    }

    protected OlapEntity doEvaluateWithParams(GFContext context, GFTupleEvaluator evaluator, @Nullable OlapEntity[] params) {
        // The object returned by the push is a token that must be handed back to the matching pop.
        Object ref = context.pushFunctionCallFrame(getFunctionName(), params);

        GFNode body = this.bodyRef.getReferenced();
        OlapEntity res = body.execute(context, evaluator);

        context.popFunctionCallFrame(ref);

        return res;
    }

    protected OlapEntity[] executeDeclaredFunctionArgs(GFContext context, GFTupleEvaluator cache, OlapFunction function, GFNode[] args) {
        OlapFunctionArgs argsInfo = function.getArgsInfo();
        // The count must lie within the declared from..to range. For example, with from = 1 and to
        // = 2, a call with 3 arguments throws FUNCTION_UNEXPECTED_ARGUMENT_COUNT_X, reporting 3
        // and the range text.
        if (args.length < argsInfo.from || argsInfo.to < args.length) {
            throw new OlapFunctionEvaluationException(context, function.getName(),
                    OlapErrorCode.FUNCTION_UNEXPECTED_ARGUMENT_COUNT_X,
                    function.getName(), args.length, argsInfo.toString());
        }
        OlapEntity[] params = new OlapEntity[args.length];
        for (int idx = 0; idx < args.length; idx++) {
            OlapEntity olapEntity = executeDeclaredFunctionArg(context, cache, function, args, idx);
            // Each evaluated argument is stored in its asConstant form before the body runs.
            params[idx] = olapEntity.asConstant();
        }
        return params;
    }

    protected OlapEntity executeDeclaredFunctionArg(GFContext context, GFTupleEvaluator cache, OlapFunction function, GFNode[] args, int idx) {
        OlapFunctionArgs argsInfo = function.getArgsInfo();
        OlapFunctionArgumentType type = argsInfo.getType(idx);
        OlapInstrExecListener listener = context.getInstrExecListener();
        // The listener is notified only when one is present and the context is listening. The same
        // test guards the end and error callbacks, so begin and end stay paired.
        if (listener != null && context.isInstrExecListening()) {
            String argName = argsInfo.getName(idx);
            listener.beginFunctionArgEvaluation(argName, type);
        }
        try {
            OlapEntity value = executeArg(context, cache, args[idx], idx, type);
            if (listener != null && context.isInstrExecListening()) {
                listener.endFunctionArgEvaluation(value);
            }
            return value;
        } catch (RuntimeException ex) {
            // On a runtime failure the listener gets the error callback, and the same exception is
            // then rethrown unchanged.
            if (listener != null && context.isInstrExecListening()) {
                listener.endFunctionArgEvaluationOnError(ex);
            }
            throw ex;
        }
    }

    /**
     * Executes one argument node and applies the declared type. Arguments with a null or non-value
     * type are passed through unconverted.
     */
    private OlapEntity executeArg(GFContext context, GFTupleEvaluator cache, GFNode arg, int idx, OlapFunctionArgumentType type) {
        OlapEntity argEntity = arg.execute(context, cache);
        if (type != null && type.isValuable()) {
            if (argEntity.isMdxNull()) {
                // A null value argument becomes the shared empty entity.
                return OlapEmptyEntity.INSTANCE;
            } else if (argEntity.isToValueApplicable(context, cache)) {
                OlapScalarEntity argValue = argEntity.toValue(context, cache);
                return argValue;
            } else {
                return onExecutionError(context, OlapErrorCode.FUNCTION_ARGUMENT_TYPE_MISMATCH,
                        idx + 1, "value", argEntity.getFriendlyTypeName(), "");
            }
        }
        return argEntity;
    }

}
