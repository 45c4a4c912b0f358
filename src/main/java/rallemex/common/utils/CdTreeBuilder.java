package rallemex.common.utils;

import rallemex.common.collection.CdCollections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Tree builder in charge of organize a tree structure based on node dependencies.<br>
 * A node has many {@link Node#to()} entry that determines its position in the final tree.
 *
 * @param <NODE>
 *         the node type
 * @param <T>
 *         the node value type
 */
public class CdTreeBuilder<NODE extends CdTreeBuilder.Node<T>, T> {

    /**
     * Kept in insertion order until buildTree sorts it in place.
     */
    List<NODE> nodes = new ArrayList<>();

    /**
     * Add a node entry.
     * @param nodes The node entries.
     */
    public void addNode(NODE... nodes) {
        this.nodes.addAll(Arrays.asList(nodes));
    }

    /**
     * Build the tree.
     * @return The tree, or null if the node dependencies cannot be resolved.
     */
    @Nullable
    public ITree<NODE, T> buildTree() {
        // The root holds no node; a tree with no nodes is returned as this empty root.
        Tree<NODE, T> tree = new Tree<>(null, null);
        if (nodes.isEmpty()) {
            return tree;
        }

        // Sorting first makes sure each node comes after the nodes whose from values it lists.
        if (!sort(nodes)) return null;

        for (NODE node : nodes) {
            // One node that cannot be placed makes the whole build return null.
            if (!tree.addNode(node)) return null;
        }
        return tree;
    }

    /**
     * The nodes as a single string.
     * @return The node list.
     */
    public String asString() {
        StringBuilder builder = new StringBuilder();
        for (NODE node : nodes) {
            builder.append("{").append(node.from()).append("}->{").append(CdCollections.toString(node.to(), "", ",")).append("}");
            builder.append("; ");
        }
        return builder.toString();
    }

    // Moves nodes before the nodes that depend on them; false if the order does not settle.
    private boolean sort(List<NODE> nodes) {
        // The comparator is not a total order, so a swap pass is used instead of List.sort. At
        // most nodes.size() passes are made; if swaps still happen, e.g. with a cycle, it gives
        // up.
        NodeComparator comp = new NodeComparator();
        for (int kk = 0; kk < nodes.size(); kk++) {
            boolean switched = false;
            for (int i = 0; i < nodes.size(); i++) {
                Node node = nodes.get(i);
                for (int j = i; j < nodes.size(); j++) {
                    Node node1 = nodes.get(j);
                    // Moves a node after one it depends on, one swap per row per pass.
                    if (comp.compare(node, node1) > 0) {
                        CdCollections.switchItems(nodes, i, j);
                        switched = true;
                        break;
                    }
                }
            }
            if (!switched) return true;
        }
        return false;
    }

    /**
     * The tree structure.
     * @param <T> The tree data type.
     */
    public interface ITree<NODE extends Node<T>, T> {
        /**
         * @return The tree-node. This node may be null as it should only exist for the root entry.
         */
        @Nullable
        NODE node();

        /**
         * @return The children.
         */
        List<ITree<NODE, T>> children();
    }

    private static class NodeComparator implements Comparator<Node> {
        @Override
        public int compare(Node o1, Node o2) {
            // o1 comes first when o2 names o1's from among its to values.
            if (o2.to().contains(o1.from())) return -1;
            if (o1.to().contains(o2.from())) return 1;
            return 0;
        }
    }

    public interface Node<T> {
        /**
         * @return The "from" source location.
         */
        T from();

        /**
         * @return The node targets.
         */
        Collection<T> to();
    }

    private static class Tree<NODE extends Node<T>, T> implements ITree<NODE, T> {

        private final NODE                    node;
        private final List<T>                 branchItems = new ArrayList<>();
        private final List<ITree<NODE, T>>    children    = new ArrayList<>();

        protected Tree(Tree<NODE, T> parent, NODE node) {
            if (parent != null) {
                // Each branch keeps every from value on its path, so a node can check its
                // dependencies against the path from the root.
                branchItems.addAll(parent.branchItems);
            }
            if (node != null) {
                branchItems.add(node.from());
            }
            this.node = node;
        }

        protected boolean addNode(NODE node) {
            // A node with no dependencies becomes a new child of the tree it is added to.
            if (node.to().isEmpty()) {
                children.add(new Tree<>(null, node));
                return true;
            }

            if (addIfDepend(node)) return true;
            for (ITree<NODE, T> child : children) {
                if (((Tree<NODE, T>) child).addIfDepend(node)) return true;
            }
            return false;
        }

        private boolean addIfDepend(NODE node) {
            // A node needs all of its to values on one single branch; values spread over sibling
            // branches are not enough. The first matching branch found depth-first wins.
            if (branchItems.containsAll(node.to())) {
                children.add(new Tree<>(this, node));
                return true;
            }
            for (ITree<NODE, T> child : children) {
                if (((Tree<NODE, T>) child).addIfDepend(node)) return true;
            }
            return false;
        }

        @Override
        public NODE node() {
            return node;
        }

        @Override
        public List<ITree<NODE, T>> children() {
            return children;
        }
    }
}
