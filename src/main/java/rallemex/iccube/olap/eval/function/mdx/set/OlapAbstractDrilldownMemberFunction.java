/*
 * Drills the tuples of a first set down at the members listed in a second set, inserting each
 * matching tuple's children right after it and, when recursive, descending into children that are
 * themselves listed. doDrillDown walks the first set with one tuple of lookahead and turns the
 * second set into a hash set once. It then hands each tuple not already followed by its children
 * to the recursive helper. Subclasses supply the children through getChildren.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.collection.olapiterator.OlapLookaheadIterator;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.mdx.member.OlapMdxNavigationFunction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public abstract class OlapAbstractDrilldownMemberFunction extends OlapMdxNavigationFunction {
    public OlapAbstractDrilldownMemberFunction(String name, OlapFunctionArgs args) {
        super(name, args);
    }

    /**
     * Collects the second set's members into a hash set for constant-time lookup; duplicates
     * collapse, and an empty set yields null rather than an empty set.
     */
    @Nullable
    public static Set<OlapMember> setupSetExpression2(OlapTupleSet<OlapMember> set2) {
        Set<OlapMember> members = null;
        OlapIterator<OlapMember> tuples = set2.getIterator(false);
        tuples.reset();
        OlapMember member;
        while ((member = tuples.next()) != null) {
            if (members == null) {
                members = new HashSet<>();
            }
            members.add(member);
        }
        return members;
    }

    /**
     * True when the next tuple's member at memberPos has the current member as parent, meaning the
     * input already lists this tuple's children after it, so it is not expanded again; USA
     * followed by California is left alone. At the end of the set the lookahead is null and the
     * answer is false.
     */
    public static boolean isChild(OlapTuple tuple, @Nullable OlapTuple lookAheadTuple, int memberPos) {
        if (lookAheadTuple == null) {
            return false;
        }
        OlapMember member = tuple.getMember(memberPos);
        OlapMember lookAheadMember = lookAheadTuple.getMember(memberPos);
        return OlapMember.equal(lookAheadMember.getParent(), member);
    }

    protected OlapNonScalarEntity doDrillDown(GFContext context, GFFunctionArgs args, OlapTupleSet<? extends OlapTuple> set1, OlapTupleSet<OlapMember> set2, boolean recursive, int count) {
        List<OlapTuple> drilldown = new ArrayList<>();
        OlapIterator<? extends OlapTuple> set1Iterator = set1.getIterator(false);
        OlapLookaheadIterator<? extends OlapTuple> tuples1 = new OlapLookaheadIterator<>(set1Iterator);
        Set<OlapMember> xset2 = null;
        int drilldownPos = -1;
        tuples1.reset();
        OlapTuple tuple1;
        while ((tuple1 = tuples1.next()) != null) {
            // Setup runs on the first tuple only: the drill position comes from the hierarchy of
            // whichever member the hash set's iterator returns first, so all members of the second
            // set are taken to share one hierarchy.
            if (drilldownPos == -1) {
                xset2 = setupSetExpression2(set2);
                // An empty second set stops before anything is added, so the first set is returned
                // unchanged.
                if ((xset2 == null) || xset2.isEmpty()) {
                    break;
                }
                drilldownPos = tuple1.getMemberPos(xset2.iterator().next().getHierarchy());
            }
            // Likewise a first tuple lacking that hierarchy ends the walk with nothing added.
            if (drilldownPos == -1) {
                break;
            }
            drilldown.add(tuple1);
            if (!isChild(tuple1, tuples1.lookahead(), drilldownPos)) {
                doDrillDownR(context, args, drilldown, tuple1, drilldownPos, xset2, recursive, count);
            }
        }
        return drilldown.isEmpty() ? set1 : OlapSetFactory.instance(drilldown);
    }

    /**
     * Appends tuple1's children only when its member at drilldownPos is in xset2. With recursive
     * set, each child is followed at once by its own drilled descendants, giving depth-first
     * order; recursion stops at members not in xset2 or without children.
     */
    private void doDrillDownR(GFContext context, GFFunctionArgs args, List<OlapTuple> drilldown, OlapTuple tuple1, int drilldownPos, Set<OlapMember> xset2, boolean recursive, int count) {
        if (xset2.contains(tuple1.getMember(drilldownPos))) {
            OlapIterator<? extends OlapTuple> filteredChildren = getChildren(context, args, tuple1, drilldownPos, count);
            filteredChildren.reset();
            OlapTuple child;
            while ((child = filteredChildren.next()) != null) {
                drilldown.add(child);
                if (recursive) {
                    doDrillDownR(context, args, drilldown, child, drilldownPos, xset2, recursive, count);
                }
            }
        }
    }

    protected abstract OlapIterator<? extends OlapTuple> getChildren(GFContext context, GFFunctionArgs args, OlapTuple tuple, int memberPos, int count);
}
