/*
 * Binds the name Ancestor to the shared ancestor evaluation, using the inherited two-argument ARGS
 * descriptor and adding no logic of its own.
 */
package rallemex.iccube.olap.eval.function.mdx.member;

import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;

public class OlapAncestorFunction extends OlapAbstractAncestorFunction {
    public static final String NAME = "Ancestor";

    public OlapAncestorFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        OlapNonScalarEntity res =
                doEvalAncestorForCluster(context, args);
        return res;
    }

}
