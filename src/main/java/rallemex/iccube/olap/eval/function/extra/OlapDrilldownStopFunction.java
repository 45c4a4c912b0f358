/*
 * Evaluates DrilldownStop on one set argument. It records the drilldown stop on the evaluation
 * context, then reads the set and returns it.
 */
package rallemex.iccube.olap.eval.function.extra;

import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapNonScalarEntityFunction;

/**
 * DrilldownStop(set): returns the set unchanged and marks the query result so that clients do not
 * offer to drill down further.
 */
public class OlapDrilldownStopFunction extends OlapNonScalarEntityFunction {
    public static final String NAME = "DrilldownStop";

    /**
     * Exactly one argument, the set.
     */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1);

    public OlapDrilldownStopFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        // Runs before the set is read, so the mark is made whatever the set evaluates to.
        args.markForDrilldownStop(context);

        OlapTupleSet set = args.toSet(context, 0, true);
        // A null set is turned into an empty set, so the result is always a set.
        return set == null ? OlapSetFactory.empty() : set;
    }
}
