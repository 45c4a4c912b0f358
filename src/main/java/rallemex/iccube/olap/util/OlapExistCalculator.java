/*
 * Decides whether two tuples can exist together. create chooses a strategy from the sample tuples.
 * For two single-member tuples it uses, in order, an attribute-to-base check, a same-branch check
 * within one hierarchy, or a non-empty AND of the members' base bitmaps. For longer tuples it
 * groups member positions by dimension index and, for every dimension seen more than once,
 * requires the AND of those members' bitmaps to be non-empty. The positions are fixed at creation,
 * so later tuples must have the same member layout.
 */
package rallemex.iccube.olap.util;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.index.bitmap.OlapBitmap;
import rallemex.iccube.olap.index.bitmap.OlapBitmapAggregation;
import rallemex.iccube.olap.index.bitmap.tor.IBitmapAndTor;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class OlapExistCalculator implements IOlapExistCalculator {

    /**
     * Holds one Calculator per dimension that occurs more than once among the combined members;
     * when this list is empty, exists always returns true.
     */
    private List<Calculator> calculators;
    /**
     * Member count of both sample tuples together; sizes the scratch array that exists fills.
     */
    private int membersCount;


    private OlapExistCalculator(final OlapMember[] members, final int membersCount) {
        init(members, membersCount);
    }

    private OlapExistCalculator(final OlapMember[] members) {
        this(members, members.length);
    }

    public static IOlapExistCalculator create(final OlapTuple first, final OlapTuple second) {
        if (first.getMemberCount() == 1 && second.getMemberCount() == 1) {
            final OlapMember memberA = first.getMember(0);
            final OlapMember memberB = second.getMember(0);
            if (memberA.getHierarchy().hasOneRelationWithBase(memberB.getHierarchy())
                    || memberB.getHierarchy().hasOneRelationWithBase(memberA.getHierarchy())) {
                return new AttributeBaseExists(memberA, memberB);
            }
            if (memberA.getHierarchy() == memberB.getHierarchy()) {
                // Both members belong to one hierarchy, so the tuples exist together exactly when
                // isSameBranch holds for their members.
                return (tuple1, tuple2) -> tuple1.getMember(0).isSameBranch(tuple2.getMember(0));
            }
            return standardNonEmpty();
        }
        final OlapMember[] members = new OlapMember[first.getMemberCount() + second.getMemberCount()];
        first.addMembersInArray(members, 0);
        second.addMembersInArray(members, first.getMemberCount());
        return new OlapExistCalculator(members);
    }

    @NotNull
    private static IOlapExistCalculator standardNonEmpty() {
        // Casts each tuple to OlapMember, so it only fits single-member tuples that are themselves
        // members.
        return (tuple1, tuple2) -> OlapBitmapAggregation.isNoEmpty_And(((OlapMember) tuple1).getBaseMemberBitmap4Exist(), ((OlapMember) tuple2).getBaseMemberBitmap4Exist());
    }

    private void init(final OlapMember[] members, final int membersCount) {
        this.membersCount = membersCount;
        // Example: members [A(dim 2), B(dim 5), C(dim 2)] give {2:[0,2], 5:[1]}, and only
        // dimension 2 gets a Calculator.
        final Map<Integer, IntArrayList> map = new HashMap<>();
        for (int i = 0; i < membersCount; i++) {
            final OlapMember member = members[i];
            IntArrayList list = map.get(member.getDimension().getDimensionalityIndex());
            if (list == null) {
                list = new IntArrayList();
                map.put(member.getDimension().getDimensionalityIndex(), list);
            }
            list.add(i);
        }
        boolean needsAutoExist = false;
        for (IntArrayList l : map.values()) {
            needsAutoExist |= l.size() > 1;
        }
        this.calculators = new ArrayList<>();
        if (needsAutoExist) {
            for (Map.Entry<Integer, IntArrayList> entry : map.entrySet()) {
                final int dimensionality = entry.getKey().intValue();
                final IntArrayList posInTuple = entry.getValue();
                if (posInTuple.size() > 1) {
                    this.calculators.add(new Calculator(dimensionality, posInTuple));
                }
            }
        }
    }

    @Override
    public boolean exists(OlapTuple tuple1, OlapTuple tuple2) {
        // Fills tuple1 first and then tuple2, the same order create used, so the stored positions
        // point at matching members.
        final OlapMember[] members = new OlapMember[this.membersCount];
        tuple1.addMembersInArray(members, 0);
        tuple2.addMembersInArray(members, tuple1.getMemberCount());
        final int size = this.calculators.size();
        // Returns false at the first dimension whose bitmap intersection is empty.
        for (int i = 0; i < size; i++) {
            final Calculator calculator = this.calculators.get(i);
            if (!calculator.exists(members)) {
                return false;
            }
        }
        return true;
    }

    private static class Calculator {
        final int dimensionality;
        final IntArrayList posInTuple;

        private Calculator(final int dimensionality, final IntArrayList posInTuple) {
            this.dimensionality = dimensionality;
            this.posInTuple = posInTuple;
        }

        boolean exists(final OlapMember[] members) {
            final IBitmapAndTor andtor = OlapBitmapAggregation.createOlapBitmapAndtor();
            final int size = this.posInTuple.size();
            for (int i = 0; i < size; i++) {
                final int pos = this.posInTuple.getInt(i);
                final OlapMember member = members[pos];
                // Throws when a position no longer holds a member of the dimension recorded at
                // creation, which means the tuples have a different layout.
                if (member.getDimension().getDimensionalityIndex() != this.dimensionality) {
                    throw new CdShouldNotBeHereProgrammingException();
                }
                final OlapBitmap bitmap = member.getBaseMemberBitmap4Exist();
                // Members without a bitmap are skipped, so they place no restriction on the AND.
                if (bitmap != null) {
                    andtor.addForAnd(bitmap);
                }
            }
            return andtor.isNoEmpty();
        }
    }

    private static class AttributeBaseExists implements IOlapExistCalculator {
        /**
         * True when the member from the first tuple is the one related to the other's base
         * hierarchy; it decides which tuple plays the base role in exists.
         */
        boolean isFirstBase;
        IOlapExistCalculator standard;


        public AttributeBaseExists(OlapMember first, OlapMember second) {
            this.standard = standardNonEmpty();
            this.isFirstBase = first.getHierarchy().hasOneRelationWithBase(second.getHierarchy());
        }

        @Override
        public boolean exists(OlapTuple tuple1, OlapTuple tuple2) {
            final OlapMember first = this.isFirstBase ? tuple1.getMember(0) : tuple2.getMember(0);
            final OlapMember sec = this.isFirstBase ? tuple2.getMember(0) : tuple1.getMember(0);
            // Looks up the base member's attribute member in the other member's hierarchy; when
            // there is none, the plain bitmap check decides instead.
            final OlapMember firstAttr = first.getAttributeMember(sec.getHierarchy());
            if (firstAttr == null) {
                return this.standard.exists(tuple1, tuple2);
            }
            // The tuples exist together when that attribute member equals the other member, or
            // when firstAttr.isDescendant(sec) holds.
            return OlapMember.equal(firstAttr, sec) || firstAttr.isDescendant(sec);
        }
    }
}
