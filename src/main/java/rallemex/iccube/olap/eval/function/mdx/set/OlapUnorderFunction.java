/*
 * Evaluates the set argument, marks that same set object as unordered and returns it. Its size
 * estimate is taken directly from the first argument, since the tuples themselves are unchanged.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapNonScalarEntityFunction;

import org.jetbrains.annotations.Nullable;

/**
 * Unorder(set): the same tuples, flagged so that callers may process them in any order.
 */
public class OlapUnorderFunction extends OlapNonScalarEntityFunction {
    public static final String NAME = "Unorder";

    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1);

    public OlapUnorderFunction() {
        super(NAME, ARGS);
    }

    @Override
    public @Nullable Long getSetFastEstimatedSize(OlapPreparedInstr[] args) {
        return getSetFastEstimatedSizeFromFirstArgument(args);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        OlapTupleSet set = args.toSet(context, 0, true);
        if (set == null) {
            return OlapSetFactory.empty();
        }
        // setUnorder is called on the evaluated set itself. No copy is made here, so the returned
        // object is the one produced by argument evaluation.
        set.setUnorder();
        return set;
    }
}
