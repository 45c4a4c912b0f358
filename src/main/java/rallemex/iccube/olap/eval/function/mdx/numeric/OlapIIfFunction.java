/*
 * Defines Iif with exactly three arguments. asInstr compiles a call into an OlapIifInstr that
 * holds the three argument instructions in their original order.
 */
package rallemex.iccube.olap.eval.function.mdx.numeric;

import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.eval.function.OlapEntityFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.scase.OlapIifInstr;

public class OlapIIfFunction extends OlapEntityFunction {

	public static final String NAME = "Iif";
	public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(3);

	public OlapIIfFunction() {
		super(NAME, ARGS);
	}

	@Override
	public OlapInstr asInstr(OlapCompilationContext context, OlapInstrLocationRange location,
			OlapFunctionCallInstr.Notation mdxNotation, OlapInstr[] args) {
		// The argument count is checked before args[0] through args[2] are indexed.
		assertArgumentCount(context, args);
		return new OlapIifInstr(location, args[0], args[1], args[2]);
	}
}
