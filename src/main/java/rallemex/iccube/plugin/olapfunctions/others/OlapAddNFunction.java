/*
 * Declares the AddN MDX function. It takes one or more arguments, each treated as a value, and at
 * prepare time it hands the call to a dedicated prepared instruction that does the evaluation. No
 * evaluation logic lives here: the class supplies only the name, the argument rules and the step
 * that builds the instruction.
 */
package rallemex.iccube.plugin.olapfunctions.others;

import rallemex.iccube.olap.eval.execinstr.OlapAddNFunctionCallPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;

/**
 * 
 * <p> AddN function.
 * 
 * <p> The signature of the function is AddN(value1, value2, ..., valueN).
 * 
 */
public class OlapAddNFunction extends OlapBaseNFunction {
    public static final String NAME = "AddN";
	/**
	 * The minimum is one argument and Integer.MAX_VALUE is the upper bound, so the count is
	 * effectively open. The switch has only a default branch, so every position, including 0, is
	 * typed VALUE.
	 */
	public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1, Integer.MAX_VALUE) {
		@Override
		public OlapFunctionArgumentType getType(int pos) {
			switch (pos) {
				default:
					return OlapFunctionArgumentType.VALUE;
			}
		}
	};

	public OlapAddNFunction() {
		super(NAME, ARGS);
	}

	protected OlapPreparedInstr doPrepareFunctionCall(IOlapPrepareContext context, OlapFunctionCallInstr callInstr,
                                                      OlapInstr[] args, OlapPreparedInstr[] pArgs) {
		// The prepared instruction receives the raw arguments, the prepared arguments and this
		// function instance.
		return new OlapAddNFunctionCallPreparedInstr(callInstr, args, this, pArgs);
	}
}
