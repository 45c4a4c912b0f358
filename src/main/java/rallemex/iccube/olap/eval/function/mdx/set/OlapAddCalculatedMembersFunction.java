/*
 * Implements an MDX function that takes a set of members and returns it with calculated members of
 * the same hierarchy slotted in next to their siblings. evalForCluster resolves the argument and
 * all calculated members known to the context, then wraps them in a lazy iterator. The iterator
 * walks the input in order and, whenever a run of siblings ends, emits the pending calculated
 * members that are siblings of the run's last member. reset must run before the first safeNext,
 * because it fills the pending list and reads the first member.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.collection.olapiterator.OlapBaseIterator;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapNonScalarEntityFunction;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapAddCalculatedMembersFunction extends OlapNonScalarEntityFunction {
    public static final String NAME = "AddCalculatedMembers";

    /**
     * Declares one argument; the switch has only a default branch, so every position uses the base
     * type.
     */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1) {
        @Override
        public OlapFunctionArgumentType getType(int pos) {
            switch (pos) {
                default:
                    return super.getType(pos);
            }
        }
    };

    public OlapAddCalculatedMembersFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        OlapEntity arg0 = args.getNonMissingArgEntity(context, 0, "set");
        // An MDX null argument gives an empty set before any conversion or calculated-member
        // lookup.
        if (arg0.isMdxNull()) {
            return OlapSetFactory.empty();
        }
        OlapTupleSet<? extends OlapTuple> set = args.toSet(context, 0);
        List<? extends OlapMember> allCalcMembers = args.getAllCalculatedMembers(context);
        AddCalculatedMemberIterator iterator = new AddCalculatedMemberIteratorC(context, args, 0, set, allCalcMembers);
        return OlapSetFactory.instance(iterator);
    }

    /**
     * prevMember is the member most recently taken from the input, currentMember the next one
     * already read ahead, and notReturnedAllCalcMembers the calculated members still waiting to be
     * emitted.
     */
    abstract class AddCalculatedMemberIterator extends OlapBaseIterator<OlapMember> {
        protected final GFContext errorContext;
        protected final OlapTupleSet<? extends OlapTuple> underlying;
        protected final OlapIterator<? extends OlapTuple> members;
        protected final List<? extends OlapMember> allCalcMembers;
        protected final List<OlapMember> notReturnedAllCalcMembers;
        protected OlapMember prevMember;
        protected OlapMember currentMember;
        protected boolean assertArgumentType;

        AddCalculatedMemberIterator(GFContext errorContext, OlapTupleSet<? extends OlapTuple> underlying, List<? extends OlapMember> allCalcMembers) {
            this.errorContext = errorContext;
            this.underlying = underlying;
            this.allCalcMembers = allCalcMembers;
            this.members = underlying.getIterator(false);
            this.notReturnedAllCalcMembers = new ArrayList<>();
        }

        @Override
        @Nullable
        public OlapTupleDimensionality getTupleDimensionality() {
            return members.getTupleDimensionality();
        }

        @Override
        public long fastEstimatedSize() {
            // An unknown size (-1) stays unknown; otherwise every calculated member is added, so
            // 10 input members and 3 calculated give 13, though hierarchy filtering and calculated
            // members already in the input can make the real count smaller.
            long size = underlying.fastEstimatedSize();
            if (size == -1L) {
                return -1L;
            }
            return size + allCalcMembers.size();
        }

        @Override
        public boolean mightHaveCalcMember() {
            // With no calculated members the input decides; with unknown input dimensionality any
            // calculated member might fit, so the answer is true; otherwise only a calculated
            // member of matching dimensionality makes it true.
            if (allCalcMembers.isEmpty()) {
                return members.mightHaveCalcMember();
            }
            OlapTupleDimensionality membersTupleDimensionality = members.getTupleDimensionality();
            if (membersTupleDimensionality == null) {
                return !allCalcMembers.isEmpty();
            }
            for (OlapMember calcMember : allCalcMembers) {
                OlapTupleDimensionality calcMemberTupleDimensionality = calcMember.getTupleDimensionality();
                if (membersTupleDimensionality.equals_(calcMemberTupleDimensionality)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean isMemberIterator() {
            return true;
        }

        @Override
        public boolean isMembersCrossjoin() {
            return true;
        }

        @Override
        public void reset() {
            assertArgumentType = true;
            notReturnedAllCalcMembers.clear();
            notReturnedAllCalcMembers.addAll(allCalcMembers);
            members.reset();
            prevMember = currentMember = assertArgumentType(errorContext, members.next());
        }

        @Override
        @Nullable
        protected OlapMember safeNext() {
            // While the read-ahead member is a sibling of the previous one, the run continues and
            // input members are returned one per call.
            if (currentMember != null) {
                if (currentMember.isSibling(prevMember)) {
                    prevMember = currentMember;
                    currentMember = (OlapMember) members.next();
                    // A calculated member already present in the input leaves the pending list so
                    // it is not emitted twice.
                    if (prevMember.isCalculated()) {
                        notReturnedAllCalcMembers.remove(prevMember);
                    }
                    return prevMember;
                }
                // The run of siblings has ended, so pending calculated siblings of its last member
                // are emitted one per call before moving to the read-ahead member; after A1 and A2
                // are returned, with B1 read ahead and calculated A3 pending, the next calls give
                // A3 then B1.
                OlapMember calcMember = nextCalcMember(prevMember);
                if (calcMember != null) {
                    return calcMember;
                }
                prevMember = currentMember;
                currentMember = (OlapMember) members.next();
                if (prevMember.isCalculated()) {
                    notReturnedAllCalcMembers.remove(prevMember);
                }
                return prevMember;
            }
            // With the input exhausted, remaining calculated siblings of the last input member are
            // emitted before iteration ends.
            if (prevMember != null) {
                OlapMember calcMember = nextCalcMember(prevMember);
                if (calcMember != null) {
                    return calcMember;
                }
            }
            return null;
        }

        @Nullable
        private OlapMember assertArgumentType(GFContext context, OlapTuple tuple) {
            if (tuple == null) {
                return null;
            }
            if (assertArgumentType) {
                if (tuple.getMemberCount() != 1) {
                    onFunctionArgTypeMismatchError(context, "member|set(member)", underlying.getFriendlyTypeName());
                } else {
                    assertArgumentType = false;
                    List<OlapMember> toRemove = new ArrayList<>();
                    for (OlapMember notReturnedAllCalcMember : notReturnedAllCalcMembers) {
                        if (!notReturnedAllCalcMember.getHierarchy().equals(tuple.getMember(0).getHierarchy())) {
                            toRemove.add(notReturnedAllCalcMember);
                        }
                    }
                    notReturnedAllCalcMembers.removeAll(toRemove);
                }
            }
            // A single-member tuple is expected to be the member itself, so it is cast directly.
            return (OlapMember) tuple;
        }

        protected abstract <T> T onFunctionArgTypeMismatchError(GFContext context, String expectedType, String actualType);

        @Nullable
        private OlapMember nextCalcMember(OlapMember member) {
            OlapMember calcMember = null;
            for (OlapMember notReturnedAllCalcMember : notReturnedAllCalcMembers) {
                if (notReturnedAllCalcMember.isSibling(member)) {
                    calcMember = notReturnedAllCalcMember;
                    break;
                }
            }
            if (calcMember != null) {
                notReturnedAllCalcMembers.remove(calcMember);
                return calcMember;
            }
            return null;
        }

        @Override
        public abstract AddCalculatedMemberIterator newInstance();
    }

    /**
     * Routes type errors to the function arguments with the argument index.
     */
    class AddCalculatedMemberIteratorC extends AddCalculatedMemberIterator {
        private final GFFunctionArgs args;
        private final int argNb;

        AddCalculatedMemberIteratorC(GFContext errorContext, GFFunctionArgs args, int argNb, OlapTupleSet<? extends OlapTuple> underlying, List<? extends OlapMember> allCalcMembers) {
            super(errorContext, underlying, allCalcMembers);
            this.args = args;
            this.argNb = argNb;
        }

        @Override
        protected <T> T onFunctionArgTypeMismatchError(GFContext context, String expectedType, String actualType) {
            return args.onFunctionArgTypeMismatchError(context, argNb, expectedType, actualType, null);
        }

        @Override
        public AddCalculatedMemberIterator newInstance() {
            return new AddCalculatedMemberIteratorC(errorContext, args, argNb, underlying, allCalcMembers);
        }
    }
}
