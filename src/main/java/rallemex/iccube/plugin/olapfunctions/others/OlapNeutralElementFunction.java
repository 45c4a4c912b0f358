/*
 * Implements NeutralElement, a function that takes no arguments and always returns the shared
 * neutral tuple set.
 */
package rallemex.iccube.plugin.olapfunctions.others;

import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapNeutralTupleSet;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapNonScalarEntityFunction;

public class OlapNeutralElementFunction extends OlapNonScalarEntityFunction {
	public static final String NAME = "NeutralElement";
	// n()
	public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(0);

	@SuppressWarnings("PMD.AvoidLiteralsInIfCondition")
	public OlapNeutralElementFunction() {
		super(NAME, ARGS);
	}

	@Override
	public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
		// The same singleton is returned whatever the context, so no set is created per call.
		return OlapNeutralTupleSet.INSTANCE;
	}
}
