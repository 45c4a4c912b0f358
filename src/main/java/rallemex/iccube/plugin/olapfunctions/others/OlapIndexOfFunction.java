/*
 * Evaluates IndexOf by running the shared lookup in OlapBaseIndexOfFunction and returning the
 * position it finds as an integer.
 */
package rallemex.iccube.plugin.olapfunctions.others;

import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;

public class OlapIndexOfFunction extends OlapBaseIndexOfFunction {
    public static final String NAME = "IndexOf";

    public OlapIndexOfFunction() {
        super(NAME);
    }

    @Override
    public OlapScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        // Passes false where IsIn passes true; the index is wrapped as is, including -1, which
        // IsIn treats as not found.
        final int indexOf = doEvalForCluster(context, args, false);
        return asInteger(indexOf);
    }
}
