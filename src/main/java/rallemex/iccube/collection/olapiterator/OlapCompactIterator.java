/*
 * Replaces a set of members from one hierarchy with a shorter equivalent set, in which a parent
 * stands in for all of its children once every child is present. quickCheck first settles
 * list-backed sets cheaply; a null result sends the set through the full pass. In the full pass
 * each member is placed in a Tree that mirrors its ancestor chain. isCompacting then marks the
 * nodes that cover all of their children, and asCompactList emits the highest marked nodes in
 * hierarchy order. The input is returned unchanged when the first tuple is not a member, the
 * hierarchy has one level, the rollup is not standard and force is off, or a member cannot be
 * compacted.
 */
package rallemex.iccube.collection.olapiterator;

import rallemex.common.collection.CdISortedList;
import rallemex.common.collection.CdPaginatedSortedList;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.set.OlapListTupleSet;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapCompactIterator {

    /**
     * force allows compaction even when the hierarchy is not a standard rollup.
     */
    public static OlapTupleSet newInstance(OlapTupleSet<? extends OlapTuple> inputSet, boolean force) {
        OlapTupleSet quickSet = quickCheck(inputSet);
        if (quickSet != null) {
            return quickSet;
        }

        boolean canBeCompacted = true;
        OlapIterator<? extends OlapTuple> inputIterator = inputSet.getIterator(false);
        Tree tree = null;
        inputIterator.reset();
        OlapMember member;
        OlapMember firstMember = null;
        OlapTuple tuple;
        while ((tuple = inputIterator.next()) != null) {
            // All hierarchy decisions come from the first tuple; breaking out leaves tree null, so
            // the input set is returned.
            if (tree == null) {
                if (!( tuple instanceof OlapMember)) {
                    break;
                }
                OlapHierarchy hierarchy = ((OlapMember) tuple).getHierarchy();
                if (hierarchy.getLevels().size() == 1 || (!force && !hierarchy.isStandardRollup())) { /* nothing to compact */
                    break;
                }
                tree = new Tree();
            }
            member = (OlapMember) tuple;
            firstMember = firstMember == null ? member : firstMember;
            // After one member that cannot be compacted, later members are not added to the tree,
            // but the loop continues so an All member still short-circuits.
            if (member.canNotBeCompacted()) {
                canBeCompacted = false;
            }
            // A member covering the whole hierarchy makes the result that member alone, whatever
            // else was listed.
            if (isAll(member)) { /* special case: "All" */
                return OlapSetFactory.instance(new OlapMember[]{ member });
            }
            if (canBeCompacted) {
                tree.addMember(member);
            }
        }

        // A single added member is returned as a one-member set.
        if (tree != null && tree.memberCount == 1) {
            return OlapSetFactory.instance(new OlapMember[]{ firstMember });
        }
        // isCompacting must be evaluated before asCompactList, because it is what marks the
        // covered parents; the list is rebuilt when something was folded or when the input
        // iterator's cache is worth having.
        if (canBeCompacted && tree != null && (tree.isCompacting() || !inputIterator.isCacheUseless())) {
            ArrayList<OlapMember> members = tree.asCompactList();
            return OlapSetFactory.instance(members);
        }
        return inputSet;
    }

    private static boolean isAll(OlapMember member) {
        // Also true for a top level holding exactly one member, since that member covers the
        // hierarchy.
        return member.isAll() ||
                /* a single member at depth 0 acts as "All" */
                (member.getLevel().getDepth() == 0 && member.getLevel().getMemberCount() == 1);
    }

    /**
     * Returns null to request the full tree pass; any non-null result is final.
     */
    private static @Nullable OlapTupleSet quickCheck(OlapTupleSet<? extends OlapTuple> inputSet) {
        if (inputSet instanceof OlapListTupleSet) {
            OlapListTupleSet<?> listTupleSet = (OlapListTupleSet<?>) inputSet;
            if (listTupleSet.size() == 1) {
                return inputSet;
            }
            if (listTupleSet.size() <= 0 || !(listTupleSet.getItem(0) instanceof OlapMember)) {
                return inputSet;
            }
            OlapHierarchy hierarchy = ((OlapMember)listTupleSet.getItem(0)).getHierarchy();
            if (hierarchy.getLevels().size() == 1) { /* not compactable */
                return inputSet;
            }
            // With two levels and a single top member, only the top member can fold anything, so a
            // scan of the list settles the result.
            if (hierarchy.getLevels().size() == 2 && hierarchy.getFirstLevel().getMemberCount() == 1) {
                List<? extends OlapTuple> list = listTupleSet.getTuples();
                for (int i = 0; i < list.size(); i++) {
                    OlapMember member = (OlapMember) list.get(i);
                    if (member.canNotBeCompacted()) {
                        return inputSet;
                    }
                    if (member.getLevel().getDepth() == 0) {
                        // Reached only if no earlier member in the list was marked as not
                        // compactable.
                        return OlapSetFactory.instance(new OlapMember[]{ member }); /* top member covers the whole hierarchy */
                    }
                }

                /* compaction done if member count is less than hierarchy */
                if (list.size() < hierarchy.getLastLevel().getMemberCount()) {
                    return listTupleSet;
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Root holds a null member; formerNode is the node that received the last added member, so a
     * run of siblings attaches directly without rebuilding its branch.
     */
    private static class Tree {

        TreeNode root;
        TreeNode formerNode;
        int memberCount;


        Tree() {
            root = new TreeNode(null, false);
            formerNode = null;
        }

        void addMember(OlapMember member) {
            memberCount++;
            // optimization test:
            OlapMember parent = member.getParent();
            if (formerNode != null && OlapMember.equal(parent, formerNode.node)) {
                formerNode.addChild(member, true);
                return;
            }

            // The branch runs from the top ancestor at index 0 down to the member itself; e.g.
            // member M under P under G gives depth 2 and [G, P, M].
            OlapMember[] branch = getBranch(member); /* member is not null */
            // pushMember returns the node the member was attached under, which becomes formerNode.
            formerNode = root.pushMember(branch, 0, false);
        }

        boolean isCompacting() {
            root.setIsPartOfList();
            return root.isCompacting();
        }

        ArrayList<OlapMember> asCompactList() {
            ArrayList<OlapMember> list = new ArrayList<>();
            root.addToList(list);
            return list;
        }

        private static OlapMember[] getBranch(OlapMember node) {
            int depth = getBranchDepth(node);

            OlapMember[] branch = new OlapMember[depth + 1];
            for (; node != null; node = node.getParent()) {
                branch[getBranchDepth(node)] = node;
            }

            return branch;
        }

        /**
         * Counts the ancestors above the node, so a top-level member has depth 0.
         */
        private static int getBranchDepth(OlapMember node) {
            int parentDepth = 0;
            while ((node = node.getParent()) != null)
                parentDepth++;

            return parentDepth;
        }
    }

    private static class TreeNode {

        /**
         * Children are kept sorted by hierarchy member index, so the emitted list follows
         * hierarchy order whatever the input order.
         */
        private static final Comparator<TreeNode> treeNodeComparator = new Comparator<TreeNode>() {
            public int compare(TreeNode o1, TreeNode o2) {
                return Integer.compare(o1.node.getUniqueHierarchyMemberIndex(), o2.node.getUniqueHierarchyMemberIndex());
            }
        };

        OlapMember node;
        CdISortedList<TreeNode> children = null;
        boolean isPartOfList;

        private TreeNode(OlapMember node, boolean partOfList) {
            this.node = node;
            isPartOfList = partOfList;
        }

        /**
         * Children are created lazily; adding a member already present returns the existing node,
         * and its listed flag is ORed, so listing a member never clears it.
         */
        public TreeNode addChild(OlapMember member, boolean isPartOfList) {
            if (children == null) {
                // transform into a paginated sorted list from this moment:
                children = new CdPaginatedSortedList<>(treeNodeComparator);
            }

            TreeNode treeNode = new TreeNode(member, isPartOfList);
            int pos = children.indexOf(treeNode);
            if (pos < 0) {
                children.add(treeNode);
                return treeNode;
            } else { /* exists... */
                TreeNode existing = children.get(pos);
                existing.isPartOfList |= isPartOfList;
                return existing;
            }
        }

        /**
         * Ancestors along the branch are found by a linear scan of children or added as unlisted
         * nodes; only the final member is added as listed.
         */
        public TreeNode pushMember(OlapMember[] branch, int pos, boolean distinct) {
            OlapMember member = branch[pos];
            boolean isLast = pos == branch.length - 1;

            if (isLast) {
                addChild(member, true);
                return this;
            }

            for (int i = 0; children != null && i < children.size(); i++) {
                TreeNode treeNode = children.get(i);
                if (OlapMember.equal(treeNode.node, member)) {
                    return treeNode.pushMember(branch, pos + 1, false);
                }
            }

            return addChild(member, false)
                    .pushMember(branch, pos + 1, false);
        }

        /**
         * A listed node stays listed; an unlisted node becomes listed when every child is listed
         * after recursion and the child count reaches the member's child count; e.g. P with
         * children A and B both given gives 2 >= 2, so P is listed. The root, with no member, is
         * never listed, and unlisted nodes here were created as ancestors and so have children.
         */
        public boolean setIsPartOfList() {
            if (isPartOfList)
                return true;

            boolean allChildrenIncluded = true;
            for (int i = 0; i < children.size(); i++)
                allChildrenIncluded &= children.get(i).setIsPartOfList();

            if (allChildrenIncluded && (node != null && children.size() >= node.getChildrenCount())) {
                isPartOfList = true;
            }

            return isPartOfList;
        }

        /**
         * True when some listed node has children, meaning at least one member will replace its
         * descendants.
         */
        public boolean isCompacting() {
            if (children == null)
                return false;

            if (isPartOfList && children.size() > 0)
                return true;

            for (int i = 0; i < children.size(); i++) { /* go down until it sees one */
                TreeNode treeNode = children.get(i);
                if (treeNode.isCompacting())
                    return true;
            }
            return false;
        }

        /**
         * A listed node is emitted and its subtree skipped; a leaf gets size -1 so the loop is
         * skipped.
         */
        public void addToList(ArrayList<OlapMember> members) {
            if (isPartOfList) {
                members.add(node);
            } else {
                int childrenSize = children == null ? -1 : children.size();
                for (int i = 0; i < childrenSize; i++) { /* go down until it sees one */
                    children.get(i).addToList(members);
                }
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            TreeNode treeNode = (TreeNode) o;

            // Two nodes are equal when they hold equal members, which is how addChild finds an
            // existing child.
            if (node != null ? !node.equals(treeNode.node) : treeNode.node != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return node != null ? node.hashCode() : 0;
        }
    }
}
