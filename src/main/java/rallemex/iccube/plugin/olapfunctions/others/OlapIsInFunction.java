/*
 * Evaluates IsIn as a boolean over the shared index lookup in OlapBaseIndexOfFunction.
 */
package rallemex.iccube.plugin.olapfunctions.others;

import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;

public class OlapIsInFunction extends OlapBaseIndexOfFunction {
    public static final String NAME = "IsIn";

    public OlapIsInFunction() {
        super(NAME);
    }

    @Override
    public OlapScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        // Passes true where IndexOf passes false; an index of -1 gives false, and any other index,
        // including 0, gives true.
        final int indexOf = doEvalForCluster(context, args, true);
        return indexOf == -1 ? asFalse() : asTrue();
    }
}
