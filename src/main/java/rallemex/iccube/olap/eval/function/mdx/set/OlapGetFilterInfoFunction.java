/*
 * Collects the distinct members of one hierarchy that appear in the query's sub-select axes and
 * its slicer. Argument 0 is read as the hierarchy. Sub-select axes are then fetched by increasing
 * index until one comes back null, followed by the slicer set. Each set goes through
 * extractAndAdd, which appends members in first-seen order into one shared list, and that list
 * becomes the result set.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapNonScalarEntityFunction;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapGetFilterInfoFunction extends OlapNonScalarEntityFunction {

    public static final String NAME = "GetFilterInfo";

    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1) {

        @Override
        public OlapFunctionArgumentType getType(int pos) {
            switch (pos) {
                default:
                    return super.getType(pos);
            }
        }

    };

    public OlapGetFilterInfoFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        OlapHierarchy hierarchy = args.toHierarchy(context, 0, false);
        List<OlapMember> members = new ArrayList<>();
        int count = 0;
        while (true) {
            // Axes are read as 0, 1, 2 and so on, and the first null ends the scan, so any axis
            // after a null one is never read.
            OlapTupleSet<OlapTuple> set = args.getSubSelectAxis(context, count++);
            if (set == null) {
                break;
            }
            extractAndAdd(members, set, hierarchy);
        }

        OlapTupleSet<OlapTuple> slicerSet = args.getSlicerSet(context);
        // The slicer is scanned last, so its members follow those of the sub-selects: sub-select
        // {B, C} then slicer {A, B} gives {B, C, A}.
        extractAndAdd(members, slicerSet, hierarchy);

        return OlapSetFactory.instance(members);
    }

    /**
     * Scanning stops at the first tuple with no member on the hierarchy, and the rest of that set
     * is skipped. The contains check is linear, so deduplication keeps order at quadratic cost.
     */
    private void extractAndAdd(List<OlapMember> members, @Nullable OlapTupleSet<OlapTuple> set, OlapHierarchy hierarchy) {
        if (set == null) {
            return;
        }
        OlapIterator<OlapTuple> tuples = set.getIterator(false);
        // The iterator is reset so the walk starts from the first tuple.
        tuples.reset();
        OlapTuple tuple;
        while ((tuple = tuples.next()) != null) {
            OlapMember member = tuple.getMember(hierarchy);
            if (member == null) {
                break;
            }
            if (!members.contains(member)) {
                members.add(member);
            }
        }
    }

}
