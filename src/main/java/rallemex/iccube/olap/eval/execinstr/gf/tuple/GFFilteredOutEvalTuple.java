/*
 * Represents a raw tuple that was filtered out: it carries no members or origins, uses the
 * filtered-out dimensionality, passes null for overwritten hierarchies, sub-cubes and visual
 * totals, reports itself as filtered out and disables caching.
 */
package rallemex.iccube.olap.eval.execinstr.gf.tuple;

import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapMemberOrigin;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityFactory;

import java.util.Collections;

public class GFFilteredOutEvalTuple extends GFEvalTuple {
    public GFFilteredOutEvalTuple(GFEvalTupleBuilder builderDEBUG, GFEvalTupleVisibility visibility, OlapMemberOrigin rawTupleOrigin, OlapMemberOrigin[] rawTupleOrigins, OlapTuple rawTuple) {
        super(builderDEBUG, visibility, rawTupleOrigin, rawTupleOrigins, rawTuple, OlapTupleDimensionalityFactory.createForFilteredOutTuple(), Collections.emptyList(), Collections.emptyList(), null, null, null);
    }

    @Override
    public boolean isCacheEnabled() {
        return false;
    }

    @Override
    public boolean isFilteredOut() {
        return true;
    }

    /**
     * Equality and hashing are delegated to the base class and not redefined here.
     */
    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
