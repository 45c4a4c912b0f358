/*
 * Declares the MinusN function with two or three arguments, all evaluated as scalar values. It
 * computes nothing at evaluation time itself. At prepare time it builds a dedicated prepared
 * instruction that holds the call and its arguments and carries out the work.
 */
package rallemex.iccube.plugin.olapfunctions.others;

import rallemex.iccube.olap.eval.execinstr.OlapMinusNFunctionCallPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;

/**
 * <p>
 * Implementation of MinusN function. For usage and information look at icCube documentation.
 * </p>
 */
public class OlapMinusNFunction extends OlapBaseNFunction {
	public static final String NAME = "MinusN";
	/**
	 * The function accepts two or three arguments, and getType returns VALUE for every position.
	 */
	public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2, 3) {

		@Override
		public OlapFunctionArgumentType getType(int pos) {
			return OlapFunctionArgumentType.VALUE;
		}
	};

	public OlapMinusNFunction() {
		super(NAME, ARGS);
	}

	@Override
	@SuppressWarnings("PMD.CommentRequired")
	protected OlapPreparedInstr doPrepareFunctionCall(
			IOlapPrepareContext context, OlapFunctionCallInstr callInstr, OlapInstr[] args, OlapPreparedInstr[] pArgs) {
		// Each call site gets its own prepared instruction, built from the call, its raw
		// arguments, the prepared arguments and this function.
		return new OlapMinusNFunctionCallPreparedInstr(callInstr, args, this, pArgs);
	}

}
