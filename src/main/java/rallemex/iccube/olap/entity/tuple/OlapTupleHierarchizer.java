/*
 * Orders members and tuples for hierarchical sorting. Both comparators walk two tuples position by
 * position, using ranks that TupleWithRank fetches once per tuple. POST_OFF decides by member rank
 * alone. POST_ON checks ancestry first, so a member that isAncestor reports against the other
 * sorts after it, and falls back to rank otherwise. compareMembers uses the parent's child
 * positions when both members share a non-null parent, and otherwise uses the POST_OFF order
 * through compareTuples.
 */
package rallemex.iccube.olap.entity.tuple;

import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.member.OlapMemberRank;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;

import java.util.Comparator;

public abstract class OlapTupleHierarchizer {

    /**
     * Comparator form of comparePostOff; sorting TupleWithRank wrappers reads each tuple's ranks
     * once instead of on every comparison.
     */
    static final Comparator<TupleWithRank> POST_OFF = new Comparator<TupleWithRank>() {
        @Override
        public int compare(TupleWithRank o1, TupleWithRank o2) {
            return comparePostOff(o1, o2);
        }
    };

    static final Comparator<TupleWithRank> POST_ON = new Comparator<TupleWithRank>() {
        @Override
        public int compare(TupleWithRank o1, TupleWithRank o2) {
            return comparePostOn(o1, o2);
        }
    };

    /**
     * Siblings compare by child position, so positions 2 and 5 give -1; members with a null parent
     * or with different parents fall back to rank order via compareTuples.
     */
    public static int compareMembers(GFContext context, OlapMember member1, OlapMember member2) {
        OlapMember parent = member1.getParent();

        if ((parent != null) && OlapMember.equal(parent, member2.getParent())) {
            int pos1 = parent.getChildPosition(null, member1);
            int pos2 = parent.getChildPosition(null, member2);

            return pos1 < pos2 ? -1 : (pos1 == pos2 ? 0 : 1);
        } else {
            return compareTuples(member1, member2);
        }
    }

    public static int compareTuples(OlapTuple tuple1, OlapTuple tuple2) {
        return comparePostOff(new TupleWithRank(tuple1), new TupleWithRank(tuple2));
    }

    /**
     * The first position whose ranks differ decides, and 0 means every rank matched. The loop runs
     * over o1's member count, so o2 needs at least as many members; any extra members of o2 are
     * ignored.
     */
    private static int comparePostOff(TupleWithRank o1, TupleWithRank o2) {
        for (int i = 0, size = o1.getMemberCount(); i < size; ++i) {
            OlapMemberRank a1 = o1.getRank(i);
            OlapMemberRank a2 = o2.getRank(i);
            int cmp = a1.compareTo(a2);

            if (cmp != 0) {
                return cmp;
            }
        }
        return 0;
    }

    /**
     * At each position ancestry decides before rank: a1.isAncestor(a2) makes o1 sort after o2, the
     * reverse makes it sort before, and only members with neither relation compare by rank. The
     * member-count rule of comparePostOff applies here too.
     */
    private static int comparePostOn(TupleWithRank o1, TupleWithRank o2) {
        for (int i = 0, size = o1.getMemberCount(); i < size; ++i) {
            OlapMember a1 = o1.getMember(i);
            OlapMember a2 = o2.getMember(i);

            if (a1.isAncestor(a2)) {
                return 1;
            } else if (a2.isAncestor(a1)) {
                return -1;
            } else {
                OlapMemberRank r1 = o1.getRank(i);
                OlapMemberRank r2 = o2.getRank(i);
                int cmp = r1.compareTo(r2);

                if (cmp != 0) {
                    return cmp;
                }
            }
        }
        return 0;
    }

    static class TupleWithRank {
        OlapTuple tuple;
        OlapMemberRank[] ranks;

        /**
         * Either branch stores one rank per member in member order, so getRank(i) matches
         * getMember(i).
         */
        public TupleWithRank(OlapTuple tuple) {
            this.tuple = tuple;

            if (tuple.getMemberCount() == 1) {
                this.ranks = new OlapMemberRank[]{tuple.getMember(0).getRank()};
            } else {
                this.ranks = new OlapMemberRank[tuple.getMemberCount()];

                for (int i = 0; i < ranks.length; ++i) {
                    this.ranks[i] = tuple.getMember(i).getRank();
                }
            }
        }

        public int getMemberCount() {
            return tuple.getMemberCount();
        }

        public OlapMember getMember(int idx) {
            return tuple.getMember(idx);
        }

        public OlapMemberRank getRank(int idx) {
            return ranks[idx];
        }
    }
}
