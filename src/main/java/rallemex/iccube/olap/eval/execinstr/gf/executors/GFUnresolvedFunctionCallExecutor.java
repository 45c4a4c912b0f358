/*
 * Runs a call whose target function arrives as an argument of a declared function. doExecute
 * fetches that argument by the parameter's index. A plain function is evaluated directly with the
 * caller's arguments. A declared function gets its arguments evaluated and frozen as constants, a
 * new call frame pushed, its body prepared, built into a node tree and executed, then the frame
 * popped. A missing argument or one that is not a function entity raises an evaluation error
 * naming the declared function and its parameter.
 */
package rallemex.iccube.olap.eval.execinstr.gf.executors;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.lambda.OlapFunctionEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.exception.OlapFunctionEvaluationException;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFUnresolvedFunctionCallNode;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapUnresolvedFunction;
import rallemex.iccube.olap.eval.function.mdx.OlapDeclaredFunction;
import rallemex.iccube.olap.eval.function.mdx.OlapDeclaredFunctionParameter;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;

/**
 * Executes a call to a function passed as a declared function argument.
 */
@SuppressWarnings("squid:S1192")
public class GFUnresolvedFunctionCallExecutor
		extends GFFunctionCallExecutor {
	public GFUnresolvedFunctionCallExecutor(GFFunctionArgs funArgs, GFUnresolvedFunctionCallNode functionCallNode) {
		super(funArgs, functionCallNode);
	} // GFUnresolvedFunctionCallExecutor

	@Override
	@SuppressWarnings("java:S3776")
	protected OlapEntity doExecute(GFContext context, OlapFunction function, GFFunctionArgs args) {
		OlapUnresolvedFunction unresolvedFunction = (OlapUnresolvedFunction) function;
		OlapDeclaredFunctionParameter param = unresolvedFunction.getParam();
		// The parameter index selects which declared-function argument holds the callee; the
		// lookup can give null when nothing was bound at that position.
		OlapEntity argument = args.lookupDeclaredFunctionArgument(context, param.getIndex());
		// Only a function entity can be called; any other result falls through to the two error
		// cases below.
		if (argument instanceof OlapFunctionEntity) {
			OlapFunctionEntity entity = (OlapFunctionEntity) argument;
			OlapFunction function_ = entity.getFunction();
			OlapEntity res;
			if (function_ instanceof OlapDeclaredFunction) {
				res = doExecuteForDeclaredFunction(context, unresolvedFunction, (OlapDeclaredFunction) function_, args);
			} else {
				res = doExecuteForRegularFunction(context, unresolvedFunction, function_, args);
			} // else
			return res;
		} // if
		String declaredFunctionName = unresolvedFunction.getName();
		String declaredFunctionArgument = param.getName();
		// A null argument is reported as missing, while a non-null entity of the wrong kind is
		// reported as a type mismatch with its friendly type name, e.g. "myFun.f".
		if (argument == null) {
			throw new OlapFunctionEvaluationException(
					context,
					function.getName(),
					OlapErrorCode.SELECT_EVAL_UNEXPECTED_ERROR,
					"missing function argument : " + declaredFunctionName + '.' + declaredFunctionArgument);
		} // if
		throw new OlapFunctionEvaluationException(
				context,
				function.getName(),
				OlapErrorCode.SELECT_EVAL_UNEXPECTED_ERROR,
				"type mismatch [" + argument.getFriendlyTypeName() + "] for function argument : " + declaredFunctionName + '.' + declaredFunctionArgument);
	} // doExecute

	private OlapEntity doExecuteForRegularFunction(
			GFContext context,
			OlapUnresolvedFunction unresolvedFunction,
			OlapFunction function,
			GFFunctionArgs args) {
		// A built-in function is evaluated in place with the caller's own argument nodes, so no
		// frame is pushed and no arguments are evaluated up front.
		OlapEntity res = function.evalForCluster(context, args);
		return res;
	} // doExecuteForRegularFunction

	private OlapEntity doExecuteForDeclaredFunction(
			GFContext context,
			OlapUnresolvedFunction unresolvedFunction,
			OlapDeclaredFunction function,
			GFFunctionArgs args) {
		// Get the evaluator
		GFTupleEvaluator evaluator = args.getTupleEvaluator();
		// Find out the function name
		String declaredFunctionName = function.getName();
		// Push the calling frame and get the ref
		OlapEntity[] declaredFunctionArgs;
		// With zero arguments the frame gets null rather than an empty array, and no count check
		// runs.
		if (args.size() > 0) {
			declaredFunctionArgs = executeDeclaredFunctionArgs(context, evaluator, args);
		} else {
			// No argument
			declaredFunctionArgs = null;
		} // else
		// Arguments are evaluated before the frame is pushed, so their nodes still run in the
		// calling frame; the returned ref is what popFunctionCallFrame needs to restore it.
		Object ref = context.pushFunctionCallFrame(declaredFunctionName, declaredFunctionArgs);
		// Get the body
		OlapInstr body = function.getBody();
		// Get the context
		IOlapPrepareContext pContext = context.getPrepareContext();
		// Prepare
		OlapPreparedInstr pBody = body.prepare(pContext);
		// Build the tree
		GFNodeBuildContext buildContext = new GFNodeBuildContext(context.hasInstrExecListener());
		// The body is prepared and turned into a node tree again on every call, using the
		// context's listener flag for the build.
		GFNode nBody = pBody.buildGFTree(buildContext, false);
		// Execute the body
		OlapEntity res = nBody.execute(context, evaluator);
		// Restore frame
		context.popFunctionCallFrame(ref);
		// Ok
		return res;
	} // doExecuteForDeclaredFunction

	protected OlapEntity[] executeDeclaredFunctionArgs(GFContext context, GFTupleEvaluator cache, GFFunctionArgs args) {
		OlapFunction function = funArgs.getFunction();
		// Validate argument count
		OlapFunctionArgs argsInfo = function.getArgsInfo();
		// The count is checked against the inclusive range of the executing function's argument
		// info; with from 1 and to 2, three arguments fail and one or two pass.
		if (args.size() < argsInfo.from
				|| argsInfo.to < args.size()) {
			throw new OlapFunctionEvaluationException(
					context,
					function.getName(),
					OlapErrorCode.FUNCTION_UNEXPECTED_ARGUMENT_COUNT_X,
					function.getName(),
					args.size(),
					argsInfo.toString());
		} // if
		// Proceed
		OlapEntity[] params = new OlapEntity[args.size()];
		for (int idx = 0; idx < params.length; idx++) {
			OlapEntity olapEntity = executeDeclaredFunctionArg(context, funArgs, idx);
			// Each value is frozen with asConstant before it enters the frame.
			params[idx] = olapEntity.asConstant();
		} // for idx
		return params;
	} // executeDeclaredFunctionArgs

	protected OlapEntity executeDeclaredFunctionArg(GFContext context, GFFunctionArgs funArgs, int idx) {
		OlapFunction function = funArgs.getFunction();
		GFTupleEvaluator evaluator = funArgs.getTupleEvaluator();
		// Get the arg node
		GFNode arg = funArgs.getArg(idx);
		// Execute
		OlapEntity argEntity = arg.execute(context, evaluator);
		// Get the argument info
		OlapFunctionArgs argsInfo = function.getArgsInfo();
		// A missing type or one that is not valuable leaves the executed entity untouched at the
		// end.
		OlapFunctionArgumentType type = argsInfo.getType(idx);
		if (type != null
				&& type.isValuable()) {
			// For a valuable slot an MDX null becomes the empty entity, otherwise the entity is
			// converted to a scalar when that conversion applies.
			if (argEntity.isMdxNull()) {
				// null -> []
				return OlapEmptyEntity.INSTANCE;
			}
			// Try to lookup the value when applicable
			if (argEntity.isToValueApplicable(context, evaluator)) {
				// Will try to resolve to a value
				OlapScalarEntity argValue = argEntity.toValue(context, evaluator);
				// When conversion is not possible, onFunctionError gets the 1-based position, so
				// index 0 is reported as argument 1.
				return argValue;
			}
			// Not able to perform back conversion
			return (OlapEntity) funArgs.onFunctionError(
					context,
					idx,
					OlapErrorCode.FUNCTION_ARGUMENT_TYPE_MISMATCH,
					idx + 1,
					"value",
					argEntity.getFriendlyTypeName(),
					""
			);
		}
		return argEntity;
	} // executeDeclaredFunctionArg
} // GFUnresolvedFunctionCallExecutor
