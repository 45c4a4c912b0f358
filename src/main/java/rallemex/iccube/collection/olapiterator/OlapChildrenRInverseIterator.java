/*
 * Does the same depth-first walk under root as OlapChildrenRIterator, but visits each member's
 * children from last to first. For example, children a, b, c come out as c, then b, then a, each
 * followed by its own subtree.
 */
package rallemex.iccube.collection.olapiterator;

import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;

import org.jetbrains.annotations.Nullable;

public class OlapChildrenRInverseIterator extends OlapChildrenRIterator {

    public OlapChildrenRInverseIterator(OlapMember root, @Nullable OlapLevel maxLevel, boolean withRoot) {
        super(root, maxLevel, withRoot);
    }

    @Override
    public OlapChildrenRInverseIterator newInstance() {
        return new OlapChildrenRInverseIterator(root, maxLevel, withRoot);
    }

    /**
     * Picks the highest-indexed child within maxLevel and pushes the current member and that index
     * as the new top of both stacks.
     */
    @Override
    @Nullable
    protected OlapMember getChild() {
        if (this.child.isLeaf()) {
            return null;
        } else {
            int childrenCount = this.child.getChildrenCount();
            for (int pos = childrenCount - 1; pos >= 0; pos--) {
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

    /**
     * Looks for a sibling at a lower index than the one on top of the child position stack, and
     * replaces that position when one is found.
     */
    @Override
    @Nullable
    protected OlapMember getBrother() {
        if (!parentStack.isEmpty()) {
            OlapMember parent = peekParent();
            int childPos = peekChildPos();
            for (int xChildPos = childPos - 1; xChildPos >= 0; xChildPos--) {
                OlapMember member = parent.getChild(xChildPos);
                if (!isOutOfMaxLevel(member)) {
                    popAndPushChildPos(xChildPos);
                    return member;
                }
            }
        }

        return null;
    }
}
