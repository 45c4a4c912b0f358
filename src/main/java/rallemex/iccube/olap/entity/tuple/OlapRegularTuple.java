/*
 * Represents a tuple of two or more OLAP members held in an array, together with a tuple
 * dimensionality that is either passed in or computed from the members by
 * OlapTupleDimensionalityFactory while the constructor runs. Lookups scan the array in order and
 * match members by hierarchy, dimension or tuple-dimensionality index. Methods that derive a
 * narrower or changed tuple (unroll, extract, extractOthers, removeCalcMembers) collect the chosen
 * members and hand them to OlapTupleFactory; where exactly one member remains, some of them return
 * that member itself. Equality and hashing go through OlapTupleHelper, and the hash is cached
 * after its first computation.
 */
package rallemex.iccube.olap.entity.tuple;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.cluster.shared.schema.S_FactMemberDefIndices;
import rallemex.iccube.cluster.shared.schema.S_TupleDimensionality;
import rallemex.iccube.olap.component.naming.ONames;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.dimension.OlapDimensionality;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMeasureVectorMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapTruncatedString;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityCache;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityFactory;
import rallemex.iccube.olap.eval.cache.statement.OlapStatementCacheManager;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.filter.dimension.OlapTupleFilter;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;
import rallemex.iccube.olap.index.bitmap.OlapBitSet;
import rallemex.iccube.olap.util.OlapExistHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OlapRegularTuple extends OlapTuple {
    /**
     * Member array in tuple order. Every constructor rejects a length of exactly one, because a
     * single-member tuple is represented by the member itself (see getTuple and extract). The
     * array passed to the array-taking constructors is stored as given, not copied.
     */
    private final OlapMember[] members;
    /**
     * Computed once per tuple and shared with replace(), which may reuse it because the
     * hierarchies do not change there.
     */
    private final OlapTupleDimensionality dimensionality;
    /**
     * -1 means not yet computed; if OlapTupleHelper.hashCode really returns -1, the value is
     * simply recomputed on each call.
     */
    private int hash = -1;

    /**
     * Takes the dimensionality without checking it, so the caller must pass one that matches these
     * members' hierarchies; replace() relies on this to skip recomputation.
     */
    OlapRegularTuple(OlapMember[] members, OlapTupleDimensionality dimensionality) {
        this.members = members;
        if (this.members.length == 1) {
            throw new CdShouldNotBeHereProgrammingException();
        }
        this.dimensionality = dimensionality;
    }

    /**
     * Members are assigned before the factory call because OlapTupleDimensionalityFactory.create
     * receives this half-built tuple and reads its members; a null dimensionality argument
     * triggers that computation.
     */
    OlapRegularTuple(IOlapEvaluationExceptionContext context, OlapTupleDimensionalityCache cache, @Nullable OlapTupleDimensionality dimensionality, OlapMember... members) {
        this.members = members;
        if (this.members.length == 1) {
            throw new CdShouldNotBeHereProgrammingException();
        }
        this.dimensionality = dimensionality != null ? dimensionality : OlapTupleDimensionalityFactory.create(context, cache, this);
    }

    /**
     * Unlike the first constructor, this one also rejects a null dimensionality instead of
     * computing one.
     */
    OlapRegularTuple(OlapTupleDimensionality dimensionality, OlapMember[] members) {
        this.members = members;
        this.dimensionality = dimensionality;
        if (this.members.length == 1) {
            throw new CdShouldNotBeHereProgrammingException();
        }
        if (this.dimensionality == null) {
            throw new CdShouldNotBeHereProgrammingException();
        }
    }

    /**
     * Always computes the dimensionality from the members through the given cache.
     */
    OlapRegularTuple(IOlapEvaluationExceptionContext context, OlapTupleDimensionalityCache cache, OlapMember... members) {
        this.members = members;
        if (this.members.length == 1) {
            throw new CdShouldNotBeHereProgrammingException();
        }
        this.dimensionality = OlapTupleDimensionalityFactory.create(context, cache, this);
    }

    /**
     * Builds the array with the list members first and the tuple's members after them. For
     * example, list [a, b] with tuple (c, d) gives (a, b, c, d); a null tuple gives just (a, b).
     */
    OlapRegularTuple(IOlapEvaluationExceptionContext context, OlapTupleDimensionalityCache cache, @Nullable OlapTuple tuple, List<OlapMember> emembers) {
        int tcount = tuple == null ? 0 : tuple.getMemberCount();
        int esize = emembers.size();
        this.members = new OlapMember[esize + tcount];
        for (int idx = 0; idx < esize; idx++) {
            this.members[idx] = emembers.get(idx);
        }
        int pos = emembers.size();
        if (tuple != null) {
            for (int tidx = 0; tidx < tcount; tidx++) {
                this.members[pos++] = tuple.getMember(tidx);
            }
        }
        // The check runs after concatenation, so a one-element list with a null tuple is rejected,
        // while an empty list with a null tuple yields an empty tuple.
        if (this.members.length == 1) {
            throw new CdProgrammingException("Inconsistent single member tuple creation!");
        }
        this.dimensionality = OlapTupleDimensionalityFactory.create(context, cache, this);
    }

    /**
     * First pass sums the member counts to size the array; second pass copies each tuple's members
     * at the running offset. Tuples of 2 and 3 members give a 5-member tuple with the first
     * tuple's members at positions 0 and 1.
     */
    OlapRegularTuple(IOlapEvaluationExceptionContext context, OlapTupleDimensionalityCache cache, OlapTuple[] tuples) {
        int size = 0;
        for (int idx = 0; idx < tuples.length; idx++) {
            OlapTuple tuple = tuples[idx];
            size += tuple.getMemberCount();
        }
        this.members = new OlapMember[size];
        int pos = 0;
        for (int idx = 0; idx < tuples.length; idx++) {
            OlapTuple tuple = tuples[idx];
            tuple.addMembersInArray(this.members, pos);
            pos += tuple.getMemberCount();
        }
        if (this.members.length == 1) {
            throw new CdProgrammingException("Inconsistent single member tuple creation!");
        }
        this.dimensionality = OlapTupleDimensionalityFactory.create(context, cache, this);
    }

    /**
     * Uses the context's own tuple dimensionality cache and always computes the dimensionality.
     */
    OlapRegularTuple(GFContext context, OlapMember[] members) {
        this(context, context.getTupleDimensionalityCache(), members);
    }

    /**
     * Expands a tuple holding a measures-vector member into one tuple per vector element; at most
     * one vector member is allowed, and a second one raises a RuntimeException. Without a vector
     * the result is a one-element array holding this tuple. With a vector of size 3, three tuples
     * are returned whose vector slot holds the measures at positions 0, 1 and 2.
     */
    @Override
    public OlapTuple[] unroll(GFContext context) {
        OlapMeasureVectorMember vector = null;
        for (int ii = 0; ii < members.length; ii++) {
            OlapMember member = members[ii];
            if (member.isMeasureVector()) {
                if (vector != null) {
                    throw new RuntimeException("internal error: inconsistent measures-vector processing [" + toString() + "]");
                }
                vector = (OlapMeasureVectorMember) member;
            }
        }
        if (vector == null) {
            OlapTuple[] unrolled = new OlapTuple[]{this};
            return unrolled;
        } else {
            OlapTuple[] unrolled = new OlapTuple[vector.getMeasureVectorSize()];
            for (int ii = 0; ii < unrolled.length; ii++) {
                unrolled[ii] = unroll(context, vector, ii);
            }
            return unrolled;
        }
    }

    /**
     * Copies the members, swapping the vector member for its measure at pos, and lets
     * OlapTupleFactory build the result, so the concrete type of the returned tuple is the
     * factory's choice.
     */
    private OlapTuple unroll(GFContext context, OlapMeasureVectorMember vector, int pos) {
        OlapMember[] unrolled = new OlapMember[members.length];
        for (int ii = 0; ii < members.length; ii++) {
            OlapMember member = members[ii];
            // Matching uses OlapMember.equal rather than the array index, so every member equal to
            // the vector is replaced.
            if (OlapMember.equal(member, vector)) {
                OlapMeasureMember measure = vector.getMeasure(pos);
                unrolled[ii] = measure;
            } else {
                unrolled[ii] = member;
            }
        }
        OlapTupleDimensionalityCache cache = context.getTupleDimensionalityCache();
        OlapTuple unrolledTuple = OlapTupleFactory.instance(context, cache, unrolled);
        return unrolledTuple;
    }

    public OlapTupleDimensionality getTupleDimensionality() {
        return dimensionality;
    }

    @Override public int getMemberCount() {
        return members.length;
    }

    @Override
    public OlapMember getMember(int idx) {
        return members[idx];
    }

    /**
     * Collects the members whose dimension equals the given one, keeping tuple order. No match
     * returns null, one match returns that member, and several matches build a new regular tuple
     * whose dimensionality is computed through the statement cache manager's cache.
     */
    @Nullable
    public OlapTuple getTuple(OlapEvaluationContext context, OlapDimension dimension) {
        List<OlapMember> newMembers = null;
        for (int idx = 0; idx < members.length; idx++) {
            OlapMember member = members[idx];
            if (member.getDimension().equals(dimension)) {
                if (newMembers == null) {
                    newMembers = new ArrayList<OlapMember>();
                }
                newMembers.add(member);
            }
        }
        if (newMembers == null) {
            return null;
        } else {
            if (newMembers.size() == 1) {
                return newMembers.get(0);
            } else {
                OlapStatementCacheManager cacheManager = context.getStatementExecutionContext().getStatementCacheManager();
                OlapTupleDimensionalityCache cache = cacheManager.getTupleDimensionalityCache();
                return new OlapRegularTuple(context, cache, null, newMembers);
            }
        }
    }

    /**
     * Answered from the precomputed dimensionality rather than by scanning the members.
     */
    public boolean hasMember(OlapHierarchy hierarchy) {
        return dimensionality.isIn(hierarchy);
    }

    @Override
    public boolean hasMember(OlapMember lookupMember) {
        for (int idx = 0; idx < members.length; idx++) {
            OlapMember member = members[idx];
            if (OlapMember.equal(member, lookupMember)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps, in tuple order, the members whose hierarchy is in the collection. The result is null
     * unless the number kept equals the number of hierarchies asked for. For example, with (h1,
     * h2, h3) and {H1, H2} the result is (h1, h2); with {H1, H4} it is null. Keeping all members
     * returns this, and keeping one returns the member itself.
     */
    @Nullable
    public OlapTuple extract(IOlapEvaluationExceptionContext context, OlapTupleDimensionalityCache cache,  @Nullable OlapTupleFilter tupleFilter, Collection<OlapHierarchy> hierarchies) {
        if (hierarchies.isEmpty()) {
            return this;
        } else {
            List<OlapMember> newMembers = new ArrayList<OlapMember>(hierarchies.size());
            for (int idx = 0; idx < members.length; idx++) {
                OlapMember member = members[idx];
                if (hierarchies.contains(member.getHierarchy())) {
                    newMembers.add(member);
                }
            }
            if (newMembers.size() == hierarchies.size()) {
                if (newMembers.size() == members.length) {
                    return this;
                } else if (newMembers.size() == 1) {
                    return newMembers.get(0);
                } else {
                    return OlapTupleFactory.instance(context, cache, tupleFilter, newMembers);
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Complement of extract: keeps members whose hierarchy is not in the set. When nothing is
     * removed the same instance is returned; otherwise OlapTupleFactory builds the tuple from what
     * remains.
     */
    @Nullable
    public OlapTuple extractOthers(IOlapEvaluationExceptionContext context, OlapTupleDimensionalityCache cache, OlapTupleFilter tupleFilter, Set<OlapHierarchy> hierarchies) {
        if (hierarchies.isEmpty()) {
            return this;
        } else {
            List<OlapMember> newMembers = new ArrayList<OlapMember>(hierarchies.size());
            for (int idx = 0; idx < members.length; idx++) {
                OlapMember member = members[idx];
                if (! hierarchies.contains(member.getHierarchy())) {
                    newMembers.add(member);
                }
            }
            if (members.length == newMembers.size()) {
                return this;
            } else {
                return OlapTupleFactory.instance(context, cache, tupleFilter, newMembers);
            }
        }
    }

    /**
     * Returns the first member on the hierarchy, or null; later members of the same hierarchy are
     * ignored.
     */
    @Nullable
    public OlapMember getMember(OlapHierarchy hierarchy) {
        for (int idx = 0; idx < members.length; idx++) {
            OlapMember member = members[idx];
            if (member.getHierarchy().equals(hierarchy)) {
                return member;
            }
        }
        return null;
    }

    /**
     * pos is zero-based among the members of that hierarchy only. With (a1, b1, a2) and hierarchy
     * A, pos 0 gives a1, pos 1 gives a2 and pos 2 gives null.
     */
    @Override
    @Nullable
    public OlapMember getMember(OlapHierarchy hierarchy, int pos) {
        for (int idx = 0; idx < members.length; idx++) {
            OlapMember member = members[idx];
            if (member.getHierarchy().equals(hierarchy)) {
                if (pos-- == 0) {
                    return member;
                }
            }
        }
        return null;
    }

    /**
     * Returns null for no member, the member itself for one, and a set built by OlapSetFactory for
     * two or more.
     */
    @Nullable
    public OlapNonScalarEntity getMembers(OlapHierarchy hierarchy) {
        ArrayList<OlapMember> list = getMembersList(hierarchy);
        if (list.isEmpty()) {
            return null;
        } else {
            if (list.size() == 1) {
                return list.get(0);
            } else {
                return OlapSetFactory.instance(list);
            }
        }
    }

    /**
     * Always returns a fresh list, possibly empty, in tuple order.
     */
    @NotNull
    public ArrayList<OlapMember> getMembersList(OlapHierarchy hierarchy) {
        ArrayList<OlapMember> list = new ArrayList<>(2);
        for (int idx = 0; idx < members.length; idx++) {
            OlapMember member = members[idx];
            if (member.getHierarchy().equals(hierarchy)) {
                list.add(member);
            }
        }
        return list;
    }

    /**
     * Index in this tuple's array of the first member on the hierarchy, or -1 when none is
     * present.
     */
    @Override
    public int getMemberPos(OlapHierarchy hierarchy) {
        for (int idx = 0; idx < members.length; idx++) {
            OlapMember member = members[idx];
            if (member.getHierarchy().equals(hierarchy)) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * First measure member in tuple order, or null.
     */
    @Nullable
    public OlapMember getMeasureMember() {
        for (int idx = 0; idx < members.length; idx++) {
            OlapMember member = members[idx];
            if (member.isMeasure()) {
                return member;
            }
        }
        return null;
    }

    /**
     * Returns a new tuple with one slot changed. pos must be within the array and the new member
     * must be on the same hierarchy as the old one; this keeps the existing dimensionality valid
     * for the copy.
     */
    public OlapRegularTuple replace(int pos, OlapMember member) {
        if ((pos < 0) || (pos >= members.length)) {
            throw new CdProgrammingException("Inconsistent member pos [" + pos + "]!");
        }
        if (! members[pos].getHierarchy().equals(member.getHierarchy())) {
            throw new CdProgrammingException("Inconsistent member hierarchy [" + ONames.uname4Log(member.getHierarchy()) + "]!");
        }
        // The array is copied so this tuple stays unchanged.
        OlapMember[] xmembers = new OlapMember[members.length];
        System.arraycopy(members, 0, xmembers, 0, members.length);
        xmembers[pos] = member;
        return new OlapRegularTuple(xmembers, dimensionality);
    }

    /**
     * A given filter is consulted first, and only accepted tuples reach OlapExistHelper.
     */
    public boolean exists(@Nullable OlapTupleFilter filter) {
        if ((filter != null) && (! filter.isAccepting(this))) {
            return false;
        } else {
            return OlapExistHelper.exists(this);
        }
    }

    /**
     * One entry per member in tuple order, so a dimension appears once for each member it has.
     */
    public List<OlapDimension> getDimensions() {
        ArrayList<OlapDimension> dimensions = new ArrayList<OlapDimension>(members.length);
        for (int idx = 0; idx < members.length; idx++) {
            OlapMember member = members[idx];
            dimensions.add(member.getDimension());
        }
        return dimensions;
    }

    /**
     * One entry per member in tuple order, with duplicates kept.
     */
    public List<OlapHierarchy> getTupleHierarchies() {
        List<OlapHierarchy> hierarchies = new ArrayList<OlapHierarchy>(members.length);
        for (int idx = 0; idx < members.length; idx++) {
            OlapMember member = members[idx];
            hierarchies.add(member.getHierarchy());
        }
        return hierarchies;
    }

    public boolean hasCalcMember() {
        for (int idx = 0; idx < members.length; idx++) {
            OlapMember member = members[idx];
            if (member.isCalculated()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns this when no member is calculated; otherwise the non-calculated members, in order,
     * go to OlapTupleFactory with no filter.
     */
    public OlapTuple removeCalcMembers(IOlapEvaluationExceptionContext context, OlapTupleDimensionalityCache cache) {
        if (! hasCalcMember()) {
            return this;
        } else {
            List<OlapMember> remainings = new ArrayList<OlapMember>();
            for (int idx = 0; idx < members.length; idx++) {
                OlapMember member = members[idx];
                if (! member.isCalculated()) {
                    remainings.add(member);
                }
            }
            return OlapTupleFactory.instance(context, cache, null, remainings);
        }
    }

    /**
     * True only for another regular tuple of the same length in which, position by position, each
     * member here is equal to the other's member or is an ancestor of it by isAncestor. Positions
     * are compared by index, so the same hierarchies in a different order do not match.
     */
    public boolean contains(OlapTuple tuple) {
        if (tuple instanceof OlapRegularTuple) {
            OlapRegularTuple xtuple = (OlapRegularTuple) tuple;
            if (members.length != xtuple.members.length) {
                return false;
            }
            for (int idx = 0; idx < members.length; idx++) {
                final OlapMember left = members[idx];
                final OlapMember right = xtuple.members[idx];
                if ((! OlapMember.equal(left, right)) && (! left.isAncestor(right))) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Accepts any IOlapTuple, so a regular tuple can compare equal to a different tuple
     * implementation when OlapTupleHelper says so.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (! (o instanceof IOlapTuple)) {
            return false;
        }
        IOlapTuple that = (IOlapTuple) o;
        return OlapTupleHelper.equals(this, that);
    }

    /**
     * Lazily cached from OlapTupleHelper.hashCode, which keeps it consistent with equals.
     */
    public int hashCode() {
        if (hash == -1) {
            hash = OlapTupleHelper.hashCode(this);
        }
        return hash;
    }

    /**
     * Builds "(m1,m2,...)" from each member's MDX form. A maxSize of -1 means no limit. The length
     * is checked after each member is appended; once it exceeds maxSize, either
     * OlapTruncatedString is thrown or, when truncate is set, the first maxSize characters plus "
     * ..." are returned without the closing parenthesis. With maxSize 10 and 14 characters built,
     * the result is the first 10 characters followed by " ...".
     */
    public static String toMdxString(IOlapMembers members, OlapNameContext nameContext, boolean truncate, int maxSize) {
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        for (int idx = 0; idx < members.getMemberCount(); idx++) {
            OlapMember member = members.getMember(idx);
            if (idx > 0) {
                sb.append(",");
            }
            String str = member.toMdxString(nameContext, truncate, maxSize);
            sb.append(str);
            if ((maxSize != -1) && (sb.length() > maxSize)) {
                if (! truncate) {
                    throw new OlapTruncatedString();
                } else {
                    return sb.substring(0, maxSize) + " ...";
                }
            }
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Same algorithm as the IOlapMembers overload, taking a plain array.
     */
    public static String toMdxString(OlapMember[] members, OlapNameContext nameContext, boolean truncate, int maxSize) {
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        for (int idx = 0; idx < members.length; idx++) {
            OlapMember member = members[idx];
            if (idx > 0) {
                sb.append(",");
            }
            String str = member.toMdxString(nameContext, truncate, maxSize);
            sb.append(str);
            if ((maxSize != -1) && (sb.length() > maxSize)) {
                if (! truncate) {
                    throw new OlapTruncatedString();
                } else {
                    return sb.substring(0, maxSize) + " ...";
                }
            }
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Same algorithm again for a list of members.
     */
    public static String toMdxString(List<OlapMember> members, OlapNameContext nameContext, boolean truncate, int maxSize) {
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        for (int idx = 0; idx < members.size(); idx++) {
            OlapMember member = members.get(idx);
            if (idx > 0) {
                sb.append(",");
            }
            String str = member.toMdxString(nameContext, truncate, maxSize);
            sb.append(str);
            if ((maxSize != -1) && (sb.length() > maxSize)) {
                if (! truncate) {
                    throw new OlapTruncatedString();
                } else {
                    return sb.substring(0, maxSize) + " ...";
                }
            }
        }
        sb.append(")");
        return sb.toString();
    }

    public String toMdxString(OlapNameContext nameContext, boolean truncate, int maxSize) {
        return toMdxString(members, nameContext, truncate, maxSize);
    }

    public String toString() {
        return OlapTupleHelper.toString(this);
    }

    /**
     * Adds each member's dimension in tuple order; how repeated dimensions are handled is left to
     * OlapDimensionality.add.
     */
    public OlapDimensionality createDimensionality() {
        OlapDimensionality dimensionality = new OlapDimensionality();
        for (int i = 0; i < members.length; i++) {
            dimensionality.add(members[i].getDimension());
        }
        return dimensionality;
    }

    /**
     * Copies every member into array starting at position; the caller must size the array for
     * position plus this tuple's member count, as the tuple-array constructor does.
     */
    public void addMembersInArray(OlapMember[] array, int position) {
        System.arraycopy(members, 0, array, position, members.length);
    }

    /**
     * True when every member of lookup is found here on the same hierarchy, compared by reference,
     * and equal by OlapMember.equal. When bitSet has the bit for the lookup member's hierarchy
     * dimensionality index set, the first member of that hierarchy here is skipped and the match
     * must be the second one. An empty lookup returns true.
     */
    public boolean inSubTuple(OlapTuple lookup, @Nullable OlapBitSet bitSet) {
        label:
        for (int i = 0, memberCount = getMemberCount(); i < lookup.getMemberCount(); i++) {
            OlapMember lookupMember = lookup.getMember(i);
            // Reset for each lookup member: 1 means skip one same-hierarchy member before
            // comparing, 0 means compare from the first.
            int secondMember = bitSet == null ? 0 : bitSet.get(lookupMember.getHierarchy().getTupleDimensionalityIndex()) ? 1 : 0;
            for (int j = 0; j < memberCount; j++) {
                OlapMember member = getMember(j);
                if (lookupMember.getHierarchy() == member.getHierarchy()) {
                    if (secondMember != 0) {
                        secondMember--;
                        continue;
                    }
                    if (OlapMember.equal(lookupMember, member)) {
                        continue label;
                    }
                }
            }
            // Reached only when the inner scan found no matching member for this lookup member.
            return false;
        }
        return true;
    }

    @Override
    public boolean isMeasure() {
        for (int ii = 0; ii < members.length; ii++) {
            OlapMember member = members[ii];
            if (member.isMeasure()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isCalculated() {
        for (int ii = 0; ii < members.length; ii++) {
            OlapMember member = members[ii];
            if (member.isCalculated()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isMeasureVector() {
        for (int ii = 0; ii < members.length; ii++) {
            if (members[ii].isMeasureVector()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getMeasureVectorSize() {
        for (int ii = 0; ii < members.length; ii++) {
            if (members[ii].isMeasureVector()) {
                return members[ii].getMeasureVectorSize();
            }
        }
        return -1;
    }

    @Override
    public void forEach(Consumer<OlapMember> consumer, Predicate<OlapMember> filter) {
        for (int i = 0; i < members.length; i++) {
            OlapMember member = members[i];
            if (filter.test(member)) {
                consumer.accept(member);
            }
        }
    }

    @Override
    @Nullable
    public OlapMember getMemberByDimensionality(int tupleDimensionality) {
        for (int i = 0; i < members.length; i++) {
            OlapMember member = members[i];
            if (member.getHierarchy().getTupleDimensionalityIndex() == tupleDimensionality) {
                return member;
            }
        }
        return null;
    }

    @Override
    public S_TupleDimensionality getClusterTupleDimensionality() {
        return dimensionality;
    }

    @Override
    public void forEach(S_FactMemberDefIndices indices) {
        forEach(members, indices);
    }

    /**
     * Hands the indices to each member in array order; the instance method calls this with its own
     * members.
     */
    public static void forEach(OlapMember[] members, S_FactMemberDefIndices indices) {
        for (int ii = 0; ii < members.length; ii++) {
            OlapMember member = members[ii];
            member.forEach(indices);
        }
    }
}
