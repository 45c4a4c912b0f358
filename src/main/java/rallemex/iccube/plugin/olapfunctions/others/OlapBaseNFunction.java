package rallemex.iccube.plugin.olapfunctions.others;

import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapScalarEntityFunction;

/**
 * 
 * <p> Base function type for N-Functions such as AddN.
 * 
 */
public abstract class OlapBaseNFunction extends OlapScalarEntityFunction {
	/**
	 * No behaviour of its own; it only groups the N-argument functions under one type.
	 */
	protected OlapBaseNFunction(String name, OlapFunctionArgs arguments) {
		super(name, arguments);
	}
}
