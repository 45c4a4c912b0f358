/*
 * Walks the subtree under root depth-first in pre-order, optionally starting with root itself, and
 * leaves out members deeper than maxLevel along with everything below them. parentStack and
 * childPosStack move in step: each parent on the stack is paired with the index of the child being
 * visited. getChild, getBrother and doNext use that pair to go down, sideways or back up. reset
 * must run before the first next, and the walk never climbs above root.
 */
package rallemex.iccube.collection.olapiterator;

import rallemex.iccube.collection.OlapStack;
import rallemex.iccube.collection.OlapStackInt;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

import org.jetbrains.annotations.Nullable;

public class OlapChildrenRIterator extends OlapBaseIterator<OlapMember> {
    protected final OlapMember root;
    protected final boolean withRoot;
    /**
     * Path of ancestors from root down to the current member's parent; childPosStack holds the
     * matching child indexes.
     */
    protected final OlapStack<OlapMember> parentStack;
    private final OlapStackInt childPosStack;
    @Nullable
    protected OlapMember child;
    @Nullable
    protected OlapLevel maxLevel;

    private boolean firstDelivered;

    public OlapChildrenRIterator(OlapMember root, @Nullable OlapLevel maxLevel, boolean withRoot) {
        this.parentStack = new OlapStack<>();
        this.childPosStack = new OlapStackInt();

        this.maxLevel = maxLevel;
        this.root = root;
        this.withRoot = withRoot;
    }

    @Override
    @Nullable
    public OlapTupleDimensionality getTupleDimensionality() {
        return root.getTupleDimensionality();
    }

    /**
     * Full descendant count of root, whatever maxLevel or withRoot is, so it is only an estimate.
     */
    @Override
    public long fastEstimatedSize() {
        return root.getDescendantsCount();
    }

    @Override
    public boolean mightHaveCalcMember() {
        return withRoot && root.isCalculated();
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
        parentStack.clear();
        childPosStack.clear();
        firstDelivered = false;
    }

    @Override
    @Nullable
    protected OlapMember safeNext() {
        if (!firstDelivered) {
            return handleFirst();
        }

        if (child == null) {
            return null;
        } else {
            child = doNext();
            return child;
        }
    }

    /**
     * Without root, the walk starts from root and takes its first child within maxLevel. With
     * root, root is returned unless it is itself deeper than maxLevel, in which case nothing is
     * returned.
     */
    @Nullable
    private OlapMember handleFirst() {
        firstDelivered = true;
        if (!withRoot) {
            child = root;
            child = doNext();
        } else {
            child = (isOutOfMaxLevel(root)) ? null : root;
        }
        return child;
    }

    @Override
    public OlapChildrenRIterator newInstance() {
        return new OlapChildrenRIterator(root, maxLevel, withRoot);
    }

    /**
     * Tries down, then sideways, then unwinds. Trace with root R, children A (with child A1) and
     * B, and withRoot false: R gives A, then A gives A1. A1 is a leaf with no sibling, so A is
     * popped and R's next child B is found. After B, popping R ends the walk.
     */
    @Nullable
    private OlapMember doNext() {
        OlapMember xchild;
        if ((xchild = getChild()) != null) {
            return xchild;
        }
        if ((xchild = getBrother()) != null) {
            return xchild;
        }

        // The parent is popped before the root check, so popping root stops the loop and root's
        // own siblings are never visited.
        while (!parentStack.isEmpty() && !OlapMember.equal(parentStack.pop(), root)) {
            popChildPos();
            if ((xchild = getBrother()) != null) {
                return xchild;
            }
        }

        return null;
    }

    @Nullable
    protected OlapMember getChild() {
        if (this.child.isLeaf()) {
            return null;
        } else {
            int childrenCount = this.child.getChildrenCount();
            for (int pos = 0; pos < childrenCount; pos++) {
                OlapMember xchild = this.child.getChild(pos);
                if (!isOutOfMaxLevel(xchild)) {
                    pushParent(this.child);
                    pushChildPos(pos);
                    return xchild;
                }
            }
            return null;
        }
    }

    @Nullable
    protected OlapMember getBrother() {
        // Position en stack
        if (!parentStack.isEmpty()) {
            OlapMember parent = peekParent();
            if (parent == null) {
                int i = 0;
            }
            int childPos = peekChildPos();
            for (int xChildPos = childPos + 1; xChildPos < parent.getChildrenCount(); xChildPos++) {
                OlapMember member = parent.getChild(xChildPos);
                if (!isOutOfMaxLevel(member)) {
                    popAndPushChildPos(xChildPos);
                    return member;
                }
            }
        }

        return null;
    }

    /**
     * Null maxLevel means no limit; a member is out only when it is strictly deeper than maxLevel.
     */
    protected boolean isOutOfMaxLevel(OlapMember member) {
        return maxLevel != null && maxLevel.getDepth() < member.getLevel().getDepth();
    }

    protected void pushParent(OlapMember member) {
        parentStack.push(member);
    }

    protected OlapMember peekParent() {
        return parentStack.peek();
    }

    protected void pushChildPos(int pos) {
        childPosStack.push(pos);
    }

    protected void popAndPushChildPos(int pos) {
        childPosStack.replace(pos);
    }

    private int popChildPos() {
        return childPosStack.pop();
    }

    protected int peekChildPos() {
        return childPosStack.peek();
    }
}
