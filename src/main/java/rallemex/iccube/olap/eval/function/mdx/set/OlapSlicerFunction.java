/*
 * Fetches the query's slicer set from the argument accessor and returns it as is, turning a null
 * into an empty set.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapNonScalarEntityFunction;

/**
 * Slicer(): returns the set of the query's WHERE clause; a query without slicer gives an empty set.
 */
public class OlapSlicerFunction extends OlapNonScalarEntityFunction {
    public static final String NAME = "Slicer";

    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(0);

    public OlapSlicerFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        // getSlicerSet can return null, so the null check on the next line is needed. Without it,
        // a query with no WHERE clause would make the function return null instead of a set.
        OlapTupleSet<OlapTuple> slicerSet = args.getSlicerSet(context);
        return slicerSet == null ? OlapSetFactory.empty() : slicerSet;
    }
}
