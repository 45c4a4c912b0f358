/*
 * Evaluates .Ordinal on one level argument and returns the level's depth as an integer.
 */
package rallemex.iccube.olap.eval.function.mdx.numeric;

import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapScalarEntityFunction;

/**
 * Implements level.Ordinal: the zero-based position of the level in its hierarchy.
 */
public class OlapOrdinalFunction extends OlapScalarEntityFunction {
    public static final String NAME = "Ordinal";

    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1);

    public OlapOrdinalFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        // The argument must convert to a level, and its depth becomes the integer result, so a
        // level at depth 2 gives 2.
        return asInteger(args.toLevel(context, 0).getDepth());
    }
}
