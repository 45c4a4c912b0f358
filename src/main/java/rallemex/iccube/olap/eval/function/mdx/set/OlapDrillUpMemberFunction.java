/*
 * Removes from the first set the tuples that come right after a tuple matching an entry of the
 * second set and that sit under that match; every other tuple keeps its original order.
 * evalForCluster handles the MDX-null and empty cases first. It then picks a comparison mode: when
 * the second set converts to a member set, each first-set tuple is compared only on the hierarchy
 * of that set's first member; otherwise whole tuples are compared position by position, after a
 * dimensionality check. The result is a lazily filtered iterator over the first set, driven by
 * DrillupFilter. Because the filter keeps state between calls, tuples must reach accept in set
 * order.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.collection.IOlapIteratorFilter;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.collection.olapiterator.OlapIteratorFactory;
import rallemex.iccube.olap.entity.OlapEntity;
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

public class OlapDrillUpMemberFunction extends OlapNonScalarEntityFunction {
    /**
     * Stateful filter that remembers which second-set entry the last accepted tuple matched, then
     * rejects the run of following tuples under it. Example: first set A, A1, A2, B with second
     * set A, where A.isAncestor holds for A1 and A2. A matches and is kept, A1 and A2 are dropped,
     * and B breaks the run. B then finds no match and is kept, giving A, B.
     */
    private static class DrillupFilter implements IOlapIteratorFilter<OlapTuple> {
        /**
         * Null selects whole-tuple comparison; non-null means the second set holds members, and
         * only this hierarchy of each first-set tuple is compared.
         */
        private final OlapHierarchy                        set2Hierarchy;
        private final OlapIterator<? extends OlapTuple>    iter2;
        /**
         * The second-set entry matched by the most recent accepted tuple, or null when no run of
         * descendants is being dropped.
         */
        private       OlapTuple treeTuple                                                  = null;

        public DrillupFilter(OlapHierarchy set2Hierarchy, OlapIterator<? extends OlapTuple> iter2) {
            this.iter2 = iter2;
            this.set2Hierarchy = set2Hierarchy;
        }

        @Override
        public void reset() {
            // Clearing the match lets a restarted iteration start without dropping its first
            // tuples.
            treeTuple = null;
        }

        @Override
        public boolean accept(final OlapTuple item1) {
            if (treeTuple != null) {
                // Only the unbroken run right after a match is dropped; a later descendant
                // separated from it by an unrelated tuple is kept.
                if (isAncestor(item1, treeTuple)) {
                    return false;
                }
                treeTuple = null;
            }

            // The shared iterator has already been advanced, both by evalForCluster and by earlier
            // scans, so it is rewound before every search of the second set.
            iter2.reset();
            OlapTuple olapMember;
            while ((olapMember = iter2.next()) != null) {
                if (isRoot(item1, olapMember)) {
                    treeTuple = olapMember;
                    return true;
                }
            }
            // Tuples with no match are kept as well; accept rejects only descendants inside a run.
            return true;
        }

        @Override
        public IOlapIteratorFilter<OlapTuple> newInstance() {
            // A copy starts with no remembered match and uses an iterator from iter2.newInstance
            // instead of iter2 itself.
            return new DrillupFilter(set2Hierarchy, iter2.newInstance());
        }

        private boolean isRoot(final OlapTuple item1, final OlapTuple item2) {
            if (set2Hierarchy != null) {
                final OlapMember member1 = item1.getMember(set2Hierarchy);
                // In member mode the second-set entry is compared with the single member taken
                // from item1, not with the whole tuple.
                return item2.equals(member1);
            }
            return item1.equals(item2);
        }

        private boolean isAncestor(final OlapTuple item1, final OlapTuple item2) {
            if (set2Hierarchy != null) {
                final OlapMember member1 = item1.getMember(set2Hierarchy);
                // The cast holds because set2Hierarchy is non-null only when the second set
                // converted to a member set.
                return ((OlapMember) item2).isAncestor(member1);
            }

            // Tuple mode needs the isAncestor check to pass at every position; one failing
            // position ends the run.
            for (int i = 0; i < item1.getMemberCount(); i++) {
                final OlapMember member1 = item1.getMember(i);
                final OlapMember member2 = item2.getMember(i);
                if (!member2.isAncestor(member1)) {
                    return false;
                }
            }
            return true;
        }
    }

    public static final String NAME = "DrillUpMember";

    /**
     * The switch has only a default branch, so every argument keeps the type given by the base
     * class.
     */
    public static final OlapFunctionArgs    ARGS  = new OlapFunctionArgs(2) {
        @Override
        public OlapFunctionArgumentType getType(final int pos) {
            switch (pos) {
            default:
                return super.getType(pos);
            }
        }
    };

    public OlapDrillUpMemberFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(final GFContext context, final GFFunctionArgs args) {
        // An MDX-null first set gives the empty set, while an MDX-null second set returns the
        // first set unchanged.
        OlapEntity arg0 = args.getNonMissingArgEntity(context, 0, "set");
        if (arg0.isMdxNull()) {
            return OlapSetFactory.empty();
        }
        OlapTupleSet<? extends OlapTuple> set1 = args.toSet(context, 0);

        OlapEntity arg1 = args.getNonMissingArgEntity(context, 1, "set");
        if (arg1.isMdxNull()) {
            return set1;
        }

        final OlapTupleSet<? extends OlapTuple> set2 = args.toSet(context, 1);
        // Only the first tuple of each set is read here. It detects an empty set, which returns
        // the first set unchanged, and supplies the tuples used for the dimensionality check or
        // the hierarchy choice.
        final OlapTuple member1 = set1.getIterator(false).next();
        if (member1 == null) {
            return set1;
        }

        OlapIterator<? extends OlapTuple> iter2 = set2.getIterator(true);
        OlapTuple member2 = iter2.next();
        if (member2 == null) {
            return set1;
        }

        OlapTupleSet<OlapMember> setMember = set2.asMemberSet();
        OlapHierarchy set2Hierarchy;
        if (setMember == null) {
            args.assertDimensionality(context, member1, member2);
            set2Hierarchy = null;
        } else {
            // The hierarchy is taken from the first member alone and is then used for every
            // comparison.
            set2Hierarchy = member2.getTupleHierarchies().get(0);
        }

        // iter2 reaches the filter already advanced once; accept rewinds it before each use.
        OlapIterator<? extends OlapTuple> iter = OlapIteratorFactory.filter(set1.getIterator(false), new DrillupFilter(set2Hierarchy, iter2));
        return OlapSetFactory.instance(iter);
    }
}
