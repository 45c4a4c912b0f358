/*
 * Iterates the lookup member's level lazily, one member per call to next, moving child positions
 * by a fixed direction of +1 or -1. next runs as a state machine: phase 0 once, then a scan of the
 * lookup member's siblings from its own position, then an Algo2Iterator that climbs ancestors and
 * descends into each ancestor's later siblings through the subclass's newChildrenRIterator. The
 * fields below hold the iteration position and reset puts them back to the start. Size and indexed
 * access run over a fresh newInstance, so they cost a full traversal each call.
 */
package rallemex.iccube.olap.entity.member;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.collection.OlapIteratorHelper;
import rallemex.iccube.collection.olapiterator.OlapChildrenRIterator;
import rallemex.iccube.olap.entity.IOlapEntityWithChildren;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.request.request.IcCubeRequest;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Iterates the members of the lookup member's level, moving away from the lookup member in the given direction.
 * <ul>
 *     <li>Phase 0 : if includeFirst is set, the lookup member itself is returned first</li>
 *     <li>Phase 1 : the brothers of the lookup member (same parent) that follow it in the direction</li>
 *     <li>Phase 2 : we climb the hierarchy one parent after the other. For each brother of that parent that
 *     follows it in the direction, we iterate its children to get the members of the lookup level.</li>
 * </ul>
 * Apart from phase 0, only members of the lookup level accepted by the tuple filter are returned.
 */
public abstract class OlapLevelBaseNavigator implements OlapIterator<OlapMember> {
    @Nullable
    protected final OlapMemberFilter tupleFilter;
    protected final OlapLevel lookupLevel;
    protected final OlapMember lookupMember;
    protected final boolean includeFirst;
    private final OlapTupleDimensionality tupleDimensionality;
    /**
     * Added to every child position, so +1 walks forward and -1 walks backward through siblings.
     */
    private final int direction;
    private boolean algo0Active;
    private boolean algo1Active;
    /**
     * Next sibling position to test in phase 1; it is valid only while it lies within the parent's
     * children range.
     */
    private int algo1Position;
    private IOlapEntityWithChildren algo1Parent;
    private Algo2Iterator algo2Iterator;

    public OlapLevelBaseNavigator(@Nullable OlapMemberFilter tupleFilter, OlapMember member, boolean includeFirst, int direction) {
        this.tupleFilter = tupleFilter;
        this.lookupMember = member;
        this.direction = direction;
        lookupLevel = member.getLevel();
        this.includeFirst = includeFirst;
        tupleDimensionality = lookupLevel.getHierarchy().getTupleDimensionality();
        reset();
    }

    @Override
    public boolean isCrossjoin() {
        return false;
    }

    @Nullable
    @Override
    public OlapTupleDimensionality getTupleDimensionality() {
        return tupleDimensionality;
    }


    @Override
    public long fastEstimatedSize() {
        // The estimate is exact: it counts a full traversal of a fresh copy.
        return _sizeSlow();
    }


    @Override
    public boolean mightHaveCalcMember() {
        return false;
    }

    @Nullable
    @Override
    public List<OlapMember> tryExtractMeasures(OlapHierarchy measureHierarchy) {
        if (lookupLevel.getHierarchy().isMeasures()) {
            List<OlapMember> measures = OlapIteratorHelper.extractTuplesForMeasures(this);
            return measures;
        }
        return Collections.emptyList();
    }

    @Override
    public void reset() {
        algo0Active = includeFirst;
        algo1Active = true;
        algo1Position = -1;
        algo1Parent = null;
        algo2Iterator = null;
    }


    @Nullable
    @Override
    public OlapMember next() {
        // check request cancellation
        IcCubeRequest.assertNotCancelled("set-iteration");

        if (algo0Active) {
            algo0Active = false;
            return lookupMember;
        }

        if (algo1Active) {
            // Phase 1 is set up lazily on the first call that reaches it after a reset.
            if (algo1Parent == null) {
                initAlgo1();
            }
            // The bound check covers both directions: with the lookup member at position 2 of 5
            // children, forward visits 3 and 4, backward visits 1 and 0.
            while (algo1Position >= 0 && algo1Position < algo1Parent.getChildrenCount()) {
                final OlapMember potentialMember = algo1Parent.getChild(algo1Position);
                // The position advances before the test, so a rejected member is skipped and a
                // returned one is not visited again on the next call.
                algo1Position = algo1Position + direction;
                if (isAccepting(potentialMember)) {
                    return potentialMember;
                }
            }
            // Once exhausted, phase 1 is not resumed until reset.
            algo1Active = false;
        }

        if (algo2Iterator == null) {
            // Phase 2 starts from the lookup member's own container, so it begins with that
            // container's siblings, not the lookup member's.
            algo2Iterator = new Algo2Iterator(getParentEntityWithChildren(lookupMember));
        }
        // After phase 2 ends, its iterator stays with no children iterator, so every further call
        // returns null.
        return algo2Iterator.next();
    }


    private void initAlgo1() {
        final IOlapEntityWithChildren parent = getParentEntityWithChildren((lookupMember));
        if (parent != null) {
            algo1Parent = parent;
            algo1Position = algo1Parent.getChildPosition(null, lookupMember);
            // Starts one step past the lookup member so it is not returned again here.
            algo1Position = algo1Position + direction;
        }
    }

    private IOlapEntityWithChildren getParentEntityWithChildren(OlapMember member) {
        OlapMember parent = member.getParent();
        // A top-level member has no parent member, so its hierarchy is treated as the container of
        // its siblings.
        return (parent == null) ? member.getHierarchy() : (IOlapEntityWithChildren) parent;
    }

    private boolean isAccepting(OlapMember member) {
        // Members of other levels are skipped even if the filter accepts them.
        return (member.getLevel() == lookupLevel) && this.isSubSelecting(member);
    }


    private boolean isSubSelecting(OlapMember member) {
        return tupleFilter == null || tupleFilter.isAccepting(member);
    }

    @Override
    public boolean _isEmpty() {
        throw new CdProgrammingException("");
    }

    @Override
    public int _sizeSlow() {
        final OlapIterator<OlapMember> iter = newInstance();
        int count = 0;
        while (iter.next() != null) {
            count++;
        }
        return count;
    }

    @Override
    public OlapMember _getSlow(int index) {
        final OlapIterator<OlapMember> iter = newInstance();
        int count = 0;
        OlapMember lmember;
        while ((lmember = iter.next()) != null) {
            // Zero-based; returns null when the index is negative or past the last member.
            if (count++ == index) {
                return lmember;
            }
        }
        return null;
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
    public boolean isCacheUseless() {
        return false;
    }


    protected abstract OlapChildrenRIterator newChildrenRIterator(OlapMember rootForRIterator, OlapLevel lookupLevel);


    @Override
    public List<List<OlapMember>> asCrossjoinMaterializedTuples() {
        return OlapIterator.asCrossjoinMaterializedTuples(this);
    }


    /**
     * Climbs one ancestor at a time; at each level it reads every sibling sub-tree beyond the
     * current ancestor, then moves up to the next ancestor.
     */
    private class Algo2Iterator {
        private OlapChildrenRIterator childrenIterator;
        private IOlapEntityWithChildren brotherParent;
        private IOlapEntityWithChildren brother;
        private int nextBrotherPosition;

        public Algo2Iterator(IOlapEntityWithChildren parentMember) {
            this.brother = parentMember;
            moveToBrotherParent();
        }

        @Nullable
        public OlapMember next() {
            // A null children iterator means every ancestor has been climbed and the walk is over.
            while (childrenIterator != null) {
                OlapMember member;

                do {
                    member = childrenIterator.next();
                } while (member != null && !isAccepting(member));

                if (member != null) {
                    return member;
                }
                // finish this iterator. Try the next one
                buildNextRIterator();
            }
            return null;
        }


        private void buildNextRIterator() {
            if (brotherParent != null) {
                while (nextBrotherPosition >= 0 && nextBrotherPosition < brotherParent.getChildrenCount()) {
                    final OlapMember rootForRIterator = brotherParent.getChild(nextBrotherPosition);
                    nextBrotherPosition = nextBrotherPosition + direction;
                    // Only the sub-tree root is checked against the filter, not its level; a root
                    // the filter rejects is skipped with its whole sub-tree.
                    if (isSubSelecting(rootForRIterator)) {
                        childrenIterator = newChildrenRIterator(rootForRIterator, lookupLevel);
                        return;
                    }
                }
                // no next sub-tree. Try the parent
                this.brother = brotherParent;
                moveToBrotherParent();
            } else {
                childrenIterator = null;
            }
        }

        private void moveToBrotherParent() {
            // buildNextRIterator and moveToBrotherParent call each other once per climbed level; a
            // missing parent ends the walk.
            this.brotherParent = (brother == null) ? null : brother.getEntityWithChildrenParent();
            // The container is cast to OlapMember to find its position; the step past it keeps the
            // sub-tree already read from being read again.
            this.nextBrotherPosition = (brotherParent == null) ? -1 : brotherParent.getChildPosition(null, (OlapMember) brother) + direction;
            buildNextRIterator();
        }
    }
}
