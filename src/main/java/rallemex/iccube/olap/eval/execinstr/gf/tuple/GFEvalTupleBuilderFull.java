/*
 * Variant of the tuple builder that starts from a blank raw tuple with null origins and no
 * no-empty swap. It expands a set slicer and a visual subselect member by member instead of
 * leaving them open.
 */
package rallemex.iccube.olap.eval.execinstr.gf.tuple;

import rallemex.iccube.olap.cube.OlapSubSelectCube;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.result.slicer.OlapResSlicer;
import rallemex.iccube.olap.entity.tuple.OlapBlankTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapMemberOrigin;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.subselect.dimension.OlapSubSelectTupleFilter;
import rallemex.iccube.olap.index.bitmap.OlapBitSet;

import org.jetbrains.annotations.Nullable;

public class GFEvalTupleBuilderFull extends GFEvalTupleBuilder {

    public GFEvalTupleBuilderFull(GFContext context) {
        super(context, false, null, null, OlapBlankTuple.INSTANCE);
    }

    @Override
    protected boolean completeFromSetSlicer(OlapResSlicer slicer) {
        // The filter checks the snapshot rather than the live bits, so several slicer members of
        // one hierarchy are all added while members already present are skipped; returning true
        // skips the measure fallback.
        final OlapBitSet existingHierarchies = copyAllMembersHierarchies();

        slicer.forEachMember(
            olapMember -> addMember(OlapMemberOrigin.SLICER, olapMember),
            olapMember -> !existingHierarchies.get(olapMember.getTupleDimensionalityIndex()) && !containsMember(olapMember));

        return true;
    }

    @Override
    protected void completeFromSubselect(@Nullable OlapSubSelectCube subSelectCube) {
        OlapSubSelectTupleFilter filter;

        if (
            subSelectCube != null &&
                subSelectCube.isVisual() &&
                (filter = subSelectCube.getSubSelectTupleFilter()) != null
        ) {
            // Every member the filter yields goes through addSubSelectMember, which decides per
            // hierarchy.
            filter.forEachNoCollidingMember(
                olapMember -> addSubSelectMember(olapMember),
                olapMember -> true);
        }
    }
}
