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
 * Distinct(set): the set without its duplicate tuples, the first occurrence of each kept in place.
 */
public class OlapDistinctFunction extends OlapNonScalarEntityFunction {
    public static final String NAME = "Distinct";

    /**
     * Exactly one argument, the set.
     */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1);

    public OlapDistinctFunction() {
        super(NAME, ARGS);
    }

    /**
     * The size of the set is an upper bound of the result's size.
     */
    @Override
    public @Nullable Long getSetFastEstimatedSize(OlapPreparedInstr[] args) {
        return getSetFastEstimatedSizeFromFirstArgument(args);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        OlapTupleSet set = args.toSet(context, 0, true);
        // A null set gives an empty set, so callers always get a set and never null.
        if (set == null) {
            return OlapSetFactory.empty();
        }
        return set.distinct();
    }
}
