/*
 * Adds elimination rows to a view. Each incoming row is passed through unchanged. When the row's
 * costcenter and intercompany keys both lie on one hierarchy and their root paths share a node, a
 * second row is fired on the deepest shared node with the amount negated and type 2.
 * onInitMainTable builds the nodes map once, from a cached table of costcenter/parent pairs.
 * onNewRow then queries that map through NodePath.getFirstCommonDescendant.
 */
package rallemex.iccube.pub.view;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

public class InterCompanyElimination implements IOlapBuilderViewLogic {

    private final String costcenter = "costcenter";

    private final String intercompany = "intercompany";

    /**
     * Column of the hierarchy table that holds the node key; it has the same name as the main
     * table's cost center column.
     */
    private final String nodeId = "costcenter";

    private final String parentId = "parent";

    /**
     * Maps each node key to its NodePath; doInit writes it and onNewRow reads it.
     */
    private Map<Comparable, NodePath<Comparable>> nodes;

    @Override
    public void onInitMainTable(Map<String, IOlapCachedTable> cachedTables, IOlapDataTableDef mainTable) {
        doInit(cachedTables);
    }

    @Override
    public boolean onNewRow(IOlapViewContext context, Map<String, IOlapCachedTable> cachedTables, IOlapDataTableDef mainTable, IOlapReadOnlyDataRow mainRow) {

        // Fire original row
        context.fireRow(mainRow);

        Comparable costCenter = mainRow.get(costcenter);
        Comparable interCompany = mainRow.get(intercompany);

        // Looking for the first common descendant between "costcenter" and "intercompany"
        Comparable firstCommon = NodePath.<Comparable> getFirstCommonDescendant(nodes::get, costCenter, interCompany);
        Double amount = mainRow.getAsDouble("amount");

        // If it exists and the row has an amount, fire an additional row cancelling the amount on the common node
        if (firstCommon != null && amount != null) {
            // Example: R is a root with children A and B, and A has a child A1. A row for A1/B
            // resolves to R, so this row posts -amount on R/R.
            IOlapDataTableRow newOne = context.newRow();

            newOne.set(costcenter, firstCommon);
            newOne.set(intercompany, firstCommon);
            newOne.set("amount", -amount);
            newOne.set("type", 2);
            context.fireRow(newOne);
        }
        // otherwise do nothing

        return true;
    }

    @Override
    public void onProcessingCompleted(IOlapViewContext context, Map<String, IOlapCachedTable> cachedTables) {
        // Nothing to do
    }

    private void doInit(Map<String, IOlapCachedTable> cachedTables) {
        
        if (cachedTables.isEmpty()) {
            return;
        }

        // Only the first table yielded by the map's value iterator is read as the hierarchy.
        IOlapCachedTable accountTable = cachedTables.values().iterator().next();

        nodes = new HashMap<>();

        // computeIfAbsent lets a child attach to a parent whose own row has not been read yet. A
        // row whose parent is null or equals itself becomes a root.
        accountTable.stream().forEach(row -> {
            Comparable nodeName = row.get(nodeId);
            Comparable parentName = row.get(parentId);

            if (parentName == null || parentName.equals(nodeName)) {
                nodes.put(nodeName, new NodePath<>(nodeName));
            }
            else {
                NodePath<Comparable> parentNode = nodes.computeIfAbsent(parentName, NodePath::new);

                nodes.put(nodeName, parentNode.addChild(nodeName));
            }
        });
    }

    public static class NodePath<T> {

        /**
         * Nodes from the root down to and including this one. A child copies its parent's list and
         * appends itself, so the chain is fixed when the node is created.
         */
        private final List<NodePath<T>> descendantsChain = new ArrayList<>();
        private T elem;

        public NodePath(T elem) {
            this.elem = elem;
            descendantsChain.add(this);
        }

        private NodePath(T elem, NodePath<T> parent) {
            this.elem = elem;
            this.descendantsChain.addAll(parent.descendantsChain);
            this.descendantsChain.add(this);
        }

        public NodePath<T> addChild(T child) {
            NodePath<T> childNode = new NodePath<>(child, this);
            return childNode;
        }

        public T getElem() {
            return elem;
        }

        /**
         * Returns the element of the deepest node found in both root chains; a node counts as part
         * of its own chain. Identical references are returned at once, without a lookup. The
         * result is null when either element is null or unmapped, or when the chains share no
         * node.
         */
        @Nullable
        public static <T> T getFirstCommonDescendant(Function<T, NodePath<T>> map, @Nullable T aElem, @Nullable T bElem) {
            if (aElem == bElem) {
                return aElem;
            }

            NodePath<T> a = aElem == null ? null : map.apply(aElem);
            NodePath<T> b = bElem == null ? null : map.apply(bElem);
            if (a != null && b != null) {
                // Retrieve common steps
                int maxI = Math.min(a.descendantsChain.size(), b.descendantsChain.size());
                
                NodePath<T> commonRoot = null;

                for (int i = 0; i < maxI; i++) {
                    NodePath<T> aNode = a.descendantsChain.get(i);
                    NodePath<T> bNode = b.descendantsChain.get(i);

                    // Compares by identity. Both chains hold the same node objects up to where
                    // they split, and positions after a split cannot match again, so the last
                    // match is the deepest shared node.
                    if (aNode == bNode) {
                        commonRoot = aNode;
                    }
                }

                return commonRoot == null ? null : commonRoot.getElem();
            }

            return null;
        }

    }

}
