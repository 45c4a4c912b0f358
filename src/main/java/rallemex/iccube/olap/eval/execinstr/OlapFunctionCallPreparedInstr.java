/*
 * Base for prepared function calls: it keeps the call instruction, the unprepared argument
 * instructions, the resolved function and the prepared arguments, and answers scalar and size
 * questions through the function. Subclasses reuse createArgsGFTree and override buildGFTree to
 * choose their own node class, or override createArgGFTree to change how a single argument is
 * built.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFFunctionCallNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OlapFunctionCallPreparedInstr extends OlapPreparedInstr {
	protected final OlapFunctionCallInstr functionCallInstr;
	protected final OlapInstr[] functionCallArgInstrs;
	protected final OlapFunction function;
	protected final OlapPreparedInstr[] args;

	public OlapFunctionCallPreparedInstr(OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapFunction function, OlapPreparedInstr[] args) {
		super(functionCallInstr);

		this.functionCallInstr = functionCallInstr;
		this.functionCallArgInstrs = functionCallArgInstrs;
		this.function = function;
		this.args = args;
	}

	@Override
	public boolean isScalar(OlapPreparedInstrTypeContext ctxt) {
		return function.isScalar();
	}

	@Override
	@Nullable
	public Long getSetFastEstimatedSize() {
		return function.getSetFastEstimatedSize(args);
	}

	@NotNull
	protected GFNode[] createArgsGFTree(GFNodeBuildContext context) {
		// Argument types come from the function's declaration by position, while the count comes
		// from args, so argsInfo is queried once for each prepared argument.
		OlapFunctionArgs argsInfo = function.getArgsInfo();
		GFNode[] nArgs = new GFNode[args.length];

		for (int ii = 0; ii<nArgs.length; ii++) {
			OlapFunctionArgumentType argType = argsInfo.getType(ii);
			OlapPreparedInstr arg = args[ii];

			GFNode nArg = createArgGFTree(context, ii, argType, arg);
			nArgs[ii] = nArg;
		}

		return nArgs;
	}

	protected GFNode createArgGFTree(GFNodeBuildContext context, int argNb, OlapFunctionArgumentType argType, OlapPreparedInstr arg) {
		// An argument is built for value evaluation only when its declared type is non-null and
		// valuable, and a null type gives false. argNb is unused here but lets overrides handle a
		// position differently.
		return arg.buildGFTree(context, argType != null && argType.isValuable());
	}

	@Override
	public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
		GFNode[] nArgs = createArgsGFTree(context);

		return new GFFunctionCallNode<>(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, nArgs);
	}
}
