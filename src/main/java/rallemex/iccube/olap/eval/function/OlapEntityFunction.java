/*
 * Base for functions that yield entities rather than scalars. isScalar returns false, and cluster
 * evaluation through evalForCluster throws a RuntimeException naming the function unless a
 * subclass overrides it.
 */
package rallemex.iccube.olap.eval.function;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;

public abstract class OlapEntityFunction extends OlapFunction {


    protected OlapEntityFunction(String name, OlapFunctionArgs argsInfo) {
        super(name, argsInfo);
    }

    @Override
    public boolean isScalar() {
        return false;
    }

    @Override
    public OlapEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        throw new RuntimeException("internal error: inconsistent function [" + name + "] evaluation");
    }
}
