/*
 * Keeps a registry of calculated members, split by visibility, and of user measures, all guarded
 * by one lock. Adding a member rejects a name clash with a stored one. It also gives the member a
 * position after the real members and the earlier calculated members of its parent or level.
 * Lookups match an identifier's last part against each stored member, then check the earlier parts
 * as the member's level, hierarchy, dimension or ancestor names. Reads return fresh lists, so
 * callers can iterate them without the lock. Subclasses supply the scope check and can hook into
 * single deletions through onDeleted.
 */
package rallemex.iccube.olap.entity.cmember;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.exception.OlapErrorLocation;
import rallemex.iccube.olap.component.naming.ONames;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifierPart;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.member.OlapSchemaCalculatedMember;
import rallemex.iccube.olap.entity.member.OlapUserMeasureMember;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.util.OlapCaseInsensitiveName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

public abstract class OlapCalculatedMemberManager implements IOlapCalculatedMembers {
    /**
     * Monitor taken by the methods that read or change the lists and maps below; the static path
     * checks touch none of them.
     */
    private final Object LOCK = new Object();
    /**
     * For each parent member, the next free position for a calculated child; an entry is created
     * on first use, starting from the parent's child count.
     */
    private final Map<OlapMember, Integer> lastPositionsInParent = new HashMap<>();
    /**
     * The same counter for calculated members that have no parent, keyed by their level and
     * starting from the level's member count.
     */
    private final Map<OlapLevel, Integer> lastPositionsInLevel = new HashMap<>();
    /**
     * Members are filed by isVisible when added, and lookups search this list before the invisible
     * one.
     */
    private final List<OlapMember> visibleCalcMembers = new ArrayList<>();
    private final List<OlapMember> invisibleCalcMembers = new ArrayList<>();
    /**
     * User measures are kept apart from calculated members and count as duplicates by name and
     * dimension, not by parent or level.
     */
    private final List<OlapUserMeasureMember> measures = new ArrayList<>();

    /**
     * The default manager reports no cube name; subclasses can override this.
     */
    @Nullable
    public String getCubeName() {
        return null;
    }

    /**
     * Records position + 1 as the anchor's next free slot, so successive members on one anchor get
     * consecutive positions.
     */
    private static <T extends OlapEntity> void setupCalcMemberRank(final Map<T, Integer> ranks, final OlapMember cmember, final T anchor, final int position) {
        cmember.setPositionInAnchor(position);
        ranks.put(anchor, position + 1);
    }

    @SuppressWarnings("RedundantIfStatement")
    @Nullable
    private static OlapMember checkFullPath(final OlapNameContext nameContext, final OlapEntityIdentifier identifier, final OlapMember member) {
        // Index of the part just before the last one, which was already matched against the
        // member; a one-part identifier is accepted as it stands.
        int prevPartPos = identifier.getPartCount() - 2;
        if (prevPartPos < 0) {
            return member;
        }

        final OlapEntityIdentifierPart prevPart = identifier.getPart(prevPartPos);
        // The preceding part is tried as the member's level, then hierarchy, then dimension; a
        // null result from one check falls through to the next.
        if (prevPart.isIdentifying(nameContext, member.getLevel())) {
            final OlapMember checked = checkFullPathFromLevel(nameContext, identifier, member, prevPartPos);
            if (checked != null) {
                return checked;
            }
        }
        if (prevPart.isIdentifying(nameContext, member.getHierarchy())) {
            final OlapMember checked = checkFullPathFromHierarchy(nameContext, identifier, member, prevPartPos);
            if (checked != null) {
                return checked;
            }
        }
        if (prevPart.isIdentifying(nameContext, member.getDimension())) {
            final OlapMember checked = checkFullPathFromDimension(identifier, member, prevPartPos);
            if (checked != null) {
                return checked;
            }
        }

        // When no qualifier matched, the earlier parts are read as the member's ancestor names,
        // starting from the index of the last part.
        return checkFullPathFromParent(identifier, nameContext, member, prevPartPos + 1);
    }

    @SuppressWarnings("RedundantIfStatement")
    @Nullable
    private static OlapMember checkFullPathFromLevel(final OlapNameContext nameContext, final OlapEntityIdentifier identifier, final OlapMember member, final int pos) {
        final int prevPartPos = pos - 1;
        if (prevPartPos < 0) {
            if (member.isMeasure()) {
                return member;
            }
            return null;
        }

        final OlapEntityIdentifierPart prevPart = identifier.getPart(prevPartPos);
        if (prevPart.isIdentifying(nameContext, member.getHierarchy())) {
            return checkFullPathFromHierarchy(nameContext, identifier, member, prevPartPos);
        }
        if (prevPart.isIdentifying(nameContext, member.getDimension())) {
            return checkFullPathFromDimension(identifier, member, prevPartPos);
        }
        return null;
    }

    @SuppressWarnings("RedundantIfStatement")
    @Nullable
    private static OlapMember checkFullPathFromHierarchy(final OlapNameContext nameContext, final OlapEntityIdentifier identifier, final OlapMember member, final int pos) {
        final int prevPartPos = pos - 1;
        if (prevPartPos < 0) {
            if (member.isMeasure()) {
                return member;
            }
            return member;
        }

        final OlapEntityIdentifierPart prevPart = identifier.getPart(prevPartPos);
        if (prevPart.isIdentifying(nameContext, member.getDimension())) {
            return checkFullPathFromDimension(identifier, member, prevPartPos);
        }
        return null;
    }

    @SuppressWarnings("RedundantIfStatement")
    @Nullable
    private static OlapMember checkFullPathFromDimension(final OlapEntityIdentifier identifier, final OlapMember member, final int pos) {
        final int prevPartPos = pos - 1;
        if (prevPartPos < 0) {
            return member;
        }
        return null;
    }

    @SuppressWarnings("RedundantIfStatement")
    @Nullable
    private static OlapMember checkFullPathFromParent(final OlapEntityIdentifier identifier, final OlapNameContext nameContext, final OlapMember member, final int pos) {
        int prevPartPos = pos;
        OlapMember parent = member;
        OlapMember matchingParent = member;

        // walk up the parent chain as long as the identifier parts keep matching
        while ((--prevPartPos) >= 0 && (null != (parent = parent.getParent()))) {
            final OlapEntityIdentifierPart prevPart = identifier.getPart(prevPartPos);
            if (prevPart.isIdentifying(nameContext, parent)) {
                matchingParent = parent;
                continue;
            }
            break;
        }

        // Every part matched an ancestor and no level, hierarchy or dimension qualifier is left,
        // so this path rejects the identifier.
        if (prevPartPos < 0) {
            return null;
        }

        final OlapEntityIdentifierPart prevPart = identifier.getPart(prevPartPos);
        // The unmatched part is tested against the level of the highest matched ancestor (the
        // member itself if none matched), then against the member's hierarchy and dimension.
        if (prevPart.isIdentifying(nameContext, matchingParent.getLevel())) {
            return checkFullPathFromLevel(nameContext, identifier, member, prevPartPos);
        }
        if (prevPart.isIdentifying(nameContext, member.getHierarchy())) {
            return checkFullPathFromHierarchy(nameContext, identifier, member, prevPartPos);
        }
        if (prevPart.isIdentifying(nameContext, member.getDimension())) {
            return checkFullPathFromDimension(identifier, member, prevPartPos);
        }
        return null;
    }

    /**
     * Counts both calculated member lists; user measures are not included.
     */
    public int size() {
        synchronized (LOCK) {
            return visibleCalcMembers.size() + invisibleCalcMembers.size();
        }
    }

    /**
     * The duplicate check and the insertion run under one lock, so two concurrent adds of the same
     * name cannot both succeed. The member is ranked before it is filed, and the same instance is
     * returned.
     */
    protected OlapMember doAddIfNotContained(@Nullable final OlapErrorLocation errorLocation, final OlapNameContext nameContext, final OlapMember member) {
        synchronized (LOCK) {
            if (contains(nameContext, member)) {
                throw new OlapEvaluationException(errorLocation, OlapErrorCode.DUPLICATED_CALC_MEMBER, ONames.name4Log(member));
            }

            setupRank(member);
            if (member.isVisible()) {
                visibleCalcMembers.add(member);
            } else {
                invisibleCalcMembers.add(member);
            }
        }
        return member;
    }

    protected void doAddUserMeasureIfNotContained(@Nullable final OlapErrorLocation errorLocation, final OlapNameContext nameContext, final OlapUserMeasureMember measure) {
        // A clash means the same case-insensitive name in the same dimension; the measure is
        // stored and ranked under the lock.
        synchronized (LOCK) {
            if (containsUserMeasure(nameContext, measure)) {
                throw new OlapEvaluationException(errorLocation, OlapErrorCode.DUPLICATED_MEASURE, measure.getName(nameContext));
            }

            measures.add(measure);
            setupRank(measure);
        }
    }

    /**
     * The predicate is called with null and both lists are cleared only when it returns true. Rank
     * counters are left as they are, so members added later keep numbering after the cleared ones,
     * and onDeleted is not called.
     */
    protected void doDeleteAll(final Predicate<?> authorizationLogic) {
        synchronized (LOCK) {
            if (authorizationLogic.test(null)) {
                visibleCalcMembers.clear();
                invisibleCalcMembers.clear();
            }
        }
    }

    protected void doDeleteAllUserMeasures(final Predicate<?> authorizationLogic) {
        synchronized (LOCK) {
            if (authorizationLogic.test(null)) {
                measures.clear();
            }
        }
    }

    protected void doDelete(@Nullable final OlapMember member) {
        if (member == null) {
            return;
        }

        // The member is removed from both lists because it may be filed in either; onDeleted runs
        // once if either removal succeeded.
        synchronized (LOCK) {
            final boolean vDeleted = visibleCalcMembers.remove(member);
            final boolean iDeleted = invisibleCalcMembers.remove(member);
            if (vDeleted || iDeleted) {
                onDeleted(member);
            }
        }
    }

    /**
     * Called while the lock is held. By default it invalidates the formula of schema calculated
     * members, and other members are left untouched.
     */
    protected void onDeleted(final OlapMember member) {
        if (member instanceof OlapSchemaCalculatedMember) {
            ((OlapSchemaCalculatedMember) member).invalidateFormula();
        }
    }

    protected void doDeleteUserMeasure(@Nullable final OlapUserMeasureMember member) {
        synchronized (LOCK) {
            measures.remove(member);
        }
    }

    /**
     * True if either list holds a member that clashes with this one under the rules of
     * hasCalculatedMember.
     */
    protected boolean contains(final OlapNameContext nameContext, final OlapMember member) {
        synchronized (LOCK) {
            return hasVisibleCalculatedMember(nameContext, member) || hasInvisibleCalculatedMember(nameContext, member);
        }
    }

    protected boolean containsUserMeasure(final OlapNameContext nameContext, final OlapUserMeasureMember member) {
        synchronized (LOCK) {
            return hasUserMeasure(nameContext, member);
        }
    }

    private boolean hasVisibleCalculatedMember(final OlapNameContext nameContext, final OlapMember member) {
        return hasCalculatedMember(visibleCalcMembers, nameContext, member);
    }

    private boolean hasInvisibleCalculatedMember(final OlapNameContext nameContext, final OlapMember member) {
        return hasCalculatedMember(invisibleCalcMembers, nameContext, member);
    }

    /**
     * Names are compared through the same name context and ignoring case; a match in another
     * dimension is not a duplicate.
     */
    private boolean hasUserMeasure(final OlapNameContext nameContext, final OlapUserMeasureMember member) {
        for (final OlapMeasureMember measure : measures) {
            if (OlapCaseInsensitiveName.equals(member.getName(nameContext), measure.getName(nameContext))) {
                final OlapDimension dim1 = member.getDimension();
                final OlapDimension dim2 = measure.getDimension();
                if (dim1.equals(dim2)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Two members clash when their names are equal ignoring case and they are either both
     * parentless on equal levels or both children of equal parents. A parentless member never
     * clashes with a child member of the same name.
     */
    private static boolean hasCalculatedMember(final List<OlapMember> calcMembers, final OlapNameContext nameContext, final OlapMember member) {
        for (final OlapMember cmember : calcMembers) {
            if (OlapCaseInsensitiveName.equals(cmember.getName(nameContext), member.getName(nameContext))) {
                final OlapMember cmemberParent = cmember.getParent();
                final OlapMember memberParent = member.getParent();
                if (cmemberParent == null && memberParent == null) {
                    if (cmember.getLevel().equals(member.getLevel())) {
                        return true;
                    }
                } else {
                    if (cmemberParent != null && memberParent != null && cmemberParent.equals(memberParent)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A member that already carries a position keeps it. Otherwise it is ranked under its parent
     * when it has one, and under its level when it does not.
     */
    private void setupRank(final OlapMember member) {
        if (member.hasPositionInAnchor()) {
            return;
        }

        if (member.getParent() != null) {
            setupRankInParent(member);
        } else {
            setupRankInLevel(member);
        }
    }

    /**
     * Example: for a parent with 3 children and no entry yet, the first calculated child gets
     * position 3 and the entry becomes 4; the next child gets 4.
     */
    private void setupRankInParent(final OlapMember cmember) {
        final OlapMember parent = cmember.getParent();
        if (parent != null) {
            final Integer lastPositionInParent = lastPositionsInParent.get(parent);
            if (lastPositionInParent != null) {
                setupCalcMemberRank(lastPositionsInParent, cmember, parent, lastPositionInParent);
            } else {
                final int childrenCount = parent.getChildrenCount();
                setupCalcMemberRank(lastPositionsInParent, cmember, parent, childrenCount);
            }
        }
    }

    /**
     * Example: for a level with 10 members, the first parentless calculated member gets position
     * 10 and the next gets 11.
     */
    private void setupRankInLevel(final OlapMember cmember) {
        final OlapLevel level = cmember.getLevel();
        final Integer lastPositionInLevel = lastPositionsInLevel.get(level);
        if (lastPositionInLevel != null) {
            setupCalcMemberRank(lastPositionsInLevel, cmember, level, lastPositionInLevel);
        } else {
            final int memberCount = level.getMemberCount();
            setupCalcMemberRank(lastPositionsInLevel, cmember, level, memberCount);
        }
    }

    /**
     * Visible members are searched first, and within a list the first member in insertion order
     * whose full path checks out wins.
     */
    @Override
    @Nullable
    public OlapMember lookupCalculatedMember(final OlapNameContext nameContext, final OlapEntityIdentifier id) {

        synchronized (LOCK) {
            OlapMember cmember = lookupVisibleCalculatedMember(nameContext, id);
            if (null == cmember) {
                cmember = lookupInvisibleCalculatedMember(nameContext, id);
            }
            return cmember;
        }
    }

    @Nullable
    private OlapMember lookupVisibleCalculatedMember(final OlapNameContext nameContext, final OlapEntityIdentifier id) {
        return lookupCalculatedMember(visibleCalcMembers, nameContext, id);
    }

    @Nullable
    private OlapMember lookupInvisibleCalculatedMember(final OlapNameContext nameContext, final OlapEntityIdentifier id) {
        return lookupCalculatedMember(invisibleCalcMembers, nameContext, id);
    }

    @Nullable
    private OlapMember lookupCalculatedMember(final List<OlapMember> calcMembers, final OlapNameContext nameContext, final OlapEntityIdentifier id) {
        for (final OlapMember cmember : calcMembers) {
            // The last part must identify the member before the costlier path check runs; a member
            // whose path fails does not stop the scan.
            if (id.getLastPart().isIdentifying(nameContext, cmember)) {
                final OlapMember xmember = checkFullPath(nameContext, id, cmember);
                if (xmember != null) {
                    return xmember;
                }
            }
        }
        return null;
    }

    /**
     * Both lists are filtered separately and joined with visible members first into a new list, so
     * callers can change the result.
     */
    public List<OlapMember> getAllCalculatedMembers(@Nullable final OlapMemberFilter tupleFilter) {
        synchronized (LOCK) {
            final List<OlapMember> visible = getCalculatedMembers(visibleCalcMembers, tupleFilter);
            final List<OlapMember> invisible = getCalculatedMembers(invisibleCalcMembers, tupleFilter);

            final List<OlapMember> all = new ArrayList<>();
            all.addAll(visible);
            all.addAll(invisible);
            return all;
        }
    }

    @Override
    public List<OlapUserMeasureMember> getUserMeasures(@Nullable final OlapMemberFilter memberFilter) {
        // A null filter copies every user measure; the result is always a new list.
        synchronized (LOCK) {
            final List<OlapUserMeasureMember> filtered = new ArrayList<>();
            if (memberFilter == null) {
                filtered.addAll(measures);
            } else {
                for (final OlapUserMeasureMember measure : measures) {
                    if (memberFilter.isAccepting(measure)) {
                        filtered.add(measure);
                    }
                }
            }
            return filtered;
        }
    }

    @Override
    public List<OlapMember> getVisibleCalculatedMembers(@Nullable final OlapMemberFilter tupleFilter) {
        synchronized (LOCK) {
            return getCalculatedMembers(visibleCalcMembers, tupleFilter);
        }
    }

    @Override
    public List<OlapMember> getInvisibleCalculatedMembers(@Nullable final OlapMemberFilter tupleFilter) {
        synchronized (LOCK) {
            return getCalculatedMembers(invisibleCalcMembers, tupleFilter);
        }
    }

    /**
     * Called with the lock held. A null filter copies the whole list, and a new list is returned
     * either way.
     */
    private List<OlapMember> getCalculatedMembers(final List<OlapMember> calcMembers, @Nullable final OlapMemberFilter tupleFilter) {
        final List<OlapMember> filteredCalcMembers = new ArrayList<>();
        if (tupleFilter == null) {
            filteredCalcMembers.addAll(calcMembers);
        } else {
            for (final OlapMember cmember : calcMembers) {
                if (tupleFilter.isAccepting(cmember)) {
                    filteredCalcMembers.add(cmember);
                }
            }
        }
        return filteredCalcMembers;
    }

    /**
     * Copies this manager's next free positions into the other manager, overwriting its entries
     * for the same anchors. Members added there then continue numbering after the ones placed
     * here; only this manager's lock is held.
     */
    protected void setupOtherLastPositions(final OlapCalculatedMemberManager other) {
        synchronized (LOCK) {
            other.lastPositionsInLevel.putAll(lastPositionsInLevel);
            other.lastPositionsInParent.putAll(lastPositionsInParent);
        }
    }

    /**
     * Does nothing in select scope. Otherwise it resets the category of every calculated member in
     * both lists; user measures are not touched.
     */
    public void resetCategoryMembers() {
        if (isSelectScope()) {
            return;
        }
        synchronized (LOCK) {
            for (final OlapMember member : visibleCalcMembers) {
                member.resetCategory();
            }

            for (final OlapMember member : invisibleCalcMembers) {
                member.resetCategory();
            }
        }
    }

    protected abstract boolean isSelectScope();

    @Nullable
    public OlapUserMeasureMember lookupUserMeasure(final OlapNameContext nameContext, final OlapEntityIdentifier id) {
        // Parsing the identifier reads no shared state, so it runs before taking the lock.
        final int partCount = id.getPartCount();
        final OlapEntityIdentifierPart part;
        if (partCount == 1) {
            part = id.getLastPart();
        } else if (partCount == 2) {
            final OlapEntityIdentifierPart first = id.getFirstPart();
            final String firstAsName = first.asName();
            // A two-part identifier is accepted only when its first part is the plain name
            // Measures, ignoring case and not a key. [Measures].[Margin] is searched, while
            // [Sales].[Margin] returns null, as does any identifier of three or more parts.
            if (first.isKey() || (null == firstAsName) || !OlapCaseInsensitiveName.equals("measures", firstAsName)) {
                return null;
            }
            part = id.getLastPart();
        } else {
            return null;
        }

        synchronized (LOCK) {
            // Returns the first user measure, in insertion order, that the last part identifies.
            for (final OlapUserMeasureMember measure : measures) {
                if (part.isIdentifying(nameContext, measure)) {
                    return measure;
                }
            }
        }
        return null;
    }

    /**
     * Gives the same result as getUserMeasures for the same filter, skipping measures the filter
     * rejects.
     */
    public List<OlapUserMeasureMember> lookupUserMeasures(@Nullable final OlapMemberFilter filter) {
        final List<OlapUserMeasureMember> measures_ = new ArrayList<>();
        synchronized (LOCK) {
            for (final OlapUserMeasureMember measure : measures) {
                if ((filter != null) && !filter.isAccepting(measure)) {
                    continue;
                }

                measures_.add(measure);
            }
        }
        return measures_;
    }

    /**
     * Sets up the cell properties of every user measure while holding the lock, so no measure is
     * added or removed during the pass.
     */
    public void setupUserMeasureCellProperties() {
        synchronized (LOCK) {
            for (final OlapUserMeasureMember measure : measures) {
                measure.setupCellProperties();
            }
        }
    }

    /**
     * Removes from both lists every member of the given hierarchy and returns true if any was
     * removed. Matches are collected first and removed afterwards, because removing while
     * iterating an ArrayList throws ConcurrentModificationException. onDeleted is not called, and
     * rank counters are unchanged.
     */
    public boolean deleteAllCategoryCalculatedMembers(final OlapHierarchy hierarchy) {
        synchronized (LOCK) {
            boolean hasDeleteSomething = false;

            List<OlapMember> toDelete = new ArrayList<>();
            for (final OlapMember member : visibleCalcMembers) {
                if (member.getHierarchy().equals(hierarchy)) {
                    toDelete.add(member);
                }
            }
            if (visibleCalcMembers.removeAll(toDelete)) {
                hasDeleteSomething = true;
            }

            // Cleared so the second pass collects only invisible members.
            toDelete.clear();
            for (final OlapMember member : invisibleCalcMembers) {
                if (member.getHierarchy().equals(hierarchy)) {
                    toDelete.add(member);
                }
            }
            if (invisibleCalcMembers.removeAll(toDelete)) {
                hasDeleteSomething = true;
            }

            return hasDeleteSomething;
        }
    }
}
