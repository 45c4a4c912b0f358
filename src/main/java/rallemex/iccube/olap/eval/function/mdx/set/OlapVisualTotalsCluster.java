/*
 * Groups an ordered stream of members into trees of visual-total nodes and records every node that
 * has children, keyed by its root member. buildClusterStructure reads the members once. The first
 * member opens a tree, and each later member that descends from the current root goes into that
 * tree through Node.add. Any other member closes the tree and opens a new one. Leaf members are
 * never stored, so they get no caption and no visual-member list; the hierarchy comes from the
 * first member and stays null for an empty stream.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.common.exception.programming.CdDoNotCallMeProgrammingException;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.collection.olapiterator.OlapBaseIterator;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class OlapVisualTotalsCluster {

    /**
     * Filled by addNodeToVisualMap, which walks each finished tree recursively, so nested nodes
     * with children are keys too, not only tree roots.
     */
    private final Map<OlapMember, Node> visualTotalMap = new HashMap<>();
    private final boolean addIntermediateNodes;
    private final String pattern;
    /**
     * Taken from the first member read; it stays null when the input yields no member, which the
     * manager uses to skip the cluster.
     */
    @Nullable
    private OlapHierarchy hierarchy;

    public OlapVisualTotalsCluster(OlapTupleSet<OlapMember> members, String pattern, boolean addIntermediateNodes) {
        this.pattern = pattern;
        this.addIntermediateNodes = addIntermediateNodes;
        buildClusterStructure(members.getIterator(false));
    }

    public OlapVisualTotalsCluster(
        OlapProperties properties,
        OlapTupleSet<OlapMember> members,
        String pattern
    ) {
        this(members, pattern, properties.isVisualTotalsIntermediateMembers());
    }

    /**
     * Builds the cluster from one tuple position: the tuples are wrapped in a member iterator
     * whose safeNext returns tuple.getMember(pos), and null once the tuples run out.
     */
    public OlapVisualTotalsCluster(
        OlapProperties properties,
        OlapIterator<? extends OlapTuple> tuples,
        int pos,
        String pattern
    ) {
        this.pattern = pattern;
        addIntermediateNodes = properties.isVisualTotalsIntermediateMembers();
        buildClusterStructure(new OlapBaseIterator<OlapMember>() {

            @Override
            @Nullable
            public OlapTupleDimensionality getTupleDimensionality() {
                return tuples.getTupleDimensionality();
            }

            @Override
            public long fastEstimatedSize() {
                return tuples.fastEstimatedSize();
            }

            @Override
            public boolean mightHaveCalcMember() {
                return tuples.mightHaveCalcMember();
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
                tuples.reset();
            }

            @Override
            protected OlapMember safeNext() {
                OlapTuple tuple = tuples.next();
                return tuple == null ? null : tuple.getMember(pos);
            }

            @Override
            public OlapIterator<OlapMember> newInstance() {
                // The wrapper is only passed to buildClusterStructure, which calls just reset and
                // next; asking it for a new instance throws.
                throw new CdDoNotCallMeProgrammingException();
            }
        });
    }

    public boolean isEmpty() {
        return visualTotalMap.size() == 0;
    }

    public Node getClusterNode(OlapMember member) {
        return visualTotalMap.get(member);
    }

    private void buildClusterStructure(OlapIterator<OlapMember> iterator) {
        Node node = null;
        // Resetting first makes the scan start at the first member even if the iterator was
        // already advanced.
        iterator.reset();

        // Example: Europe, France, Paris, America, USA; Europe opens a tree, France and Paris
        // descend from it and are added, America does not, so Europe's tree is stored and America
        // opens the next one.
        for (OlapMember member = iterator.next(); member != null; member = iterator.next()) {
            if (node == null) {
                hierarchy = member.getHierarchy();
                node = new Node(member);
            } else if (isVisualTotalChild(node.root, member)) {
                node.add(member);
            } else {
                addNodeToVisualMap(node);
                node = new Node(member);
            }
        }

        // Flushes the last open tree; node is still null when the stream was empty, and
        // addNodeToVisualMap ignores null.
        addNodeToVisualMap(node);
    }

    private void addNodeToVisualMap(Node node) {
        // A node without children is not stored, so single members standing alone in the set get
        // no visual-total entry.
        if (node != null && node.hasChildren()) {
            visualTotalMap.put(node.root, node);

            for (Node child : node.children) {
                addNodeToVisualMap(child);
            }
        }
    }

    private static boolean isVisualTotalChild(OlapMember clusterRoot, OlapMember member) {
        return member.isDescendant(clusterRoot);
    }

    public String getCaption(OlapMember member, String currentCaption) {
        if (visualTotalMap.containsKey(member)) {
            // Every "*" in the pattern is replaced by the current caption, e.g. pattern "Total *"
            // and caption "France" give "Total France"; the default "*" leaves the caption
            // unchanged.
            return pattern.replace("*", currentCaption);
        }

        return currentCaption;
    }

    public boolean hasCaption(OlapMember member) {
        return visualTotalMap.containsKey(member);
    }

    @Nullable
    public OlapHierarchy getHierarchy() {
        return hierarchy;
    }

    /**
     * children hold the tree below root; visualChildrenLevel is the level of the last member
     * passed to addToChildren and decides whether a new member becomes a sibling, replaces the
     * children or goes one node deeper.
     */
    public class Node {

        private final OlapMember root;
        private final List<Node> children = new ArrayList<>();
        private OlapLevel visualChildrenLevel;

        public Node(OlapMember root) {
            this.root = root;
        }

        /**
         * Returns false for members outside root's subtree. Example without intermediate nodes,
         * root Europe: Paris becomes the first child; France has a smaller depth, so the children
         * are cleared and France replaces Paris; Lyon is deeper and is handed to the last child,
         * France.
         */
        public boolean add(OlapMember member) {
            if (!isVisualTotalChild(root, member)) {
                return false;
            }

            if (children.size() == 0) {
                addToChildren(member);
                return true;
            }

            // Levels are compared by identity, so a member counts as a sibling only when its level
            // object is the one recorded last.
            if (member.getLevel() == visualChildrenLevel) {
                // A member already present as a direct child is not added again but is still
                // reported as accepted.
                if (getNodeInChildren(member) != null) {
                    return true;
                }

                addToChildren(member);
                return true;
            }

            // A shallower member discards every child built so far and starts the children over
            // from itself.
            if (visualChildrenLevel.getDepth() > member.getLevel().getDepth()) {
                children.clear();
                addToChildren(member);
                return true;
            }

            //noinspection ConstantConditions
            Node lastNode = children.get(children.size() - 1);
            // The last child's result is returned as is; buildClusterStructure ignores it, so a
            // member that is not under that child is not stored.
            return lastNode.add(member);
        }

        @Nullable
        private Node getNodeInChildren(OlapMember member) {
            for (Node child : children) {
                if (OlapMember.equal(child.root, member)) {
                    return child;
                }
            }
            return null;
        }

        /**
         * With intermediate nodes, the path from root to member given by OlapMember.getBranch is
         * merged into the tree; otherwise the member becomes a direct child.
         */
        private void addToChildren(OlapMember member) {
            visualChildrenLevel = member.getLevel();

            if (addIntermediateNodes) {
                OlapMember[] branch = OlapMember.getBranch(root, member);
                addBranch(branch, 0);
            } else {
                Node newNode = new Node(member);
                children.add(newNode);
            }
        }

        /**
         * Adds each branch member as a new node under the previous one, beginning at this node;
         * when the current node already has that member as a child, the call recurses into that
         * child with start+1 and the loop stops.
         */
        private void addBranch(OlapMember[] branch, int start) {
            Node root = this;
            for (int i = start; i < branch.length; i++) {
                OlapMember member = branch[i];
                Node node = root.getNodeInChildren(member);
                if (node != null) {
                    node.addBranch(branch, start+1);
                    break;
                }
                Node newNode = new Node(member);
                root.children.add(newNode);
                root = newNode;
            }
        }

        public boolean hasChildren() {
            return children.size() > 0;
        }

        public List<Node> children() {
            return children;
        }

        /**
         * Collects the leaf roots depth first in insertion order; on a node without children the
         * result is just its own root.
         */
        public List<OlapMember> getAllVisualMembers() {
            List<OlapMember> visualMembers = new ArrayList<>();
            addVisualMembers(visualMembers);
            return visualMembers;
        }

        private void addVisualMembers(List<OlapMember> visualMembers) {
            if (children.isEmpty()) {
                visualMembers.add(root);
            } else {
                for (Node child : children) {
                    child.addVisualMembers(visualMembers);
                }
            }
        }
    }
}
