/*
 * Declares the PercN function, which takes two or three arguments. It does no evaluation itself:
 * preparing a call returns an OlapPercNFunctionCallPreparedInstr.
 */
package rallemex.iccube.plugin.olapfunctions.others;

import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.eval.execinstr.OlapPercNFunctionCallPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;

public class OlapPercNFunction extends OlapBaseNFunction
{
	public static final String NAME = "PercN";

	public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2, 3)
	{
		@Override
		public OlapFunctionArgumentType getType(int pos)
		{
			// Every position, 0 included, reaches the default branch, so all arguments are typed
			// as values.
			switch (pos)
			{
				case 1:
				case 2:
				default:
					return OlapFunctionArgumentType.VALUE;
			}
		}
	};

	/**
	 * Holds -1.0; it is not referenced in this class.
	 */
	private static final OlapNumericEntity MINUS_ONE = new OlapNumericEntity(-1.0, true);

	public OlapPercNFunction()
	{
		super(NAME, ARGS);
	}

	@Override
	protected OlapPreparedInstr doPrepareFunctionCall(IOlapPrepareContext context, OlapFunctionCallInstr callInstr, OlapInstr[] args, OlapPreparedInstr[] pArgs)
	{
		// Passes this function together with the raw and the prepared arguments, so the prepared
		// instruction can reach the function definition.
		return new OlapPercNFunctionCallPreparedInstr(callInstr, args, this, pArgs);
	}
}
