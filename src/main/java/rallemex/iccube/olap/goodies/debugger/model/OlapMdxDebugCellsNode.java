/*
 * Builds the "Cells" section of the debug tree. Regrouped nodes collect in a separate root, tree,
 * which is built with a null parent. addCellToTree files each OlapMdxDebugCellNode under nested
 * axis nodes keyed by its position on each axis. createCells regroups this node's
 * OlapMdxDebugCellValueNode children into tidy row, column and, when paged, page nodes, also under
 * tree. onEnd drops this node's own children and adopts those of tree, so whatever tree holds at
 * that moment becomes what this node shows.
 */
package rallemex.iccube.olap.goodies.debugger.model;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.result.OlapResAxisName;
import rallemex.iccube.olap.entity.result.tidy.OlapResMdxTidyTable;
import rallemex.iccube.olap.entity.result.tidy.builder.OlapResMdxTidyBuilderCellsColumn;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.result.OlapEvalResultCellValue;
import rallemex.iccube.olap.eval.result.OlapEvalResultSi;
import rallemex.iccube.olap.eval.result.OlapEvalResultTidyInfo;
import rallemex.iccube.olap.goodies.debugger.OlapMdxDebugNodeCollector;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class OlapMdxDebugCellsNode extends OlapMdxDebugNode {

    /**
     * Detached root for the regrouped nodes; its children replace this node's children in onEnd.
     */
    protected final OlapMdxDebugNode tree;

    public OlapMdxDebugCellsNode(
            final OlapMdxDebugNodeCollector collector, final OlapMdxDebugNode parent) {
        super(collector, parent);
        this.tree = new OlapMdxDebugNode(collector, null);
    }

    @Override
    public String getTitle(OlapNameContext nameContext) {
        return "Cells";
    }

    @Override
    public boolean isCells() {
        return true;
    }

    /**
     * Does nothing when this node has no children. If tree is still empty, each cell-value child
     * is orphaned and grouped by tidy row index, then column, then page when the table is paged;
     * values with no tidy info are orphaned and then skipped. If tree already has exactly one
     * child and the tidy table is a single row with a single cells column, that lone child is
     * collapsed: its children move up to tree and it is removed. With two or more children in tree
     * nothing changes.
     */
    public void createCells(OlapResMdxTidyTable tidy) {
        if (children != null) {
            if (tree.getChildrenCount() == 0) {
                Map<Integer, OlapMdxDebugCellTidyRowNode> rowNodes = new HashMap<>();
                for (OlapMdxDebugNode child : children) {
                    if (child instanceof OlapMdxDebugCellValueNode cellValueNode) {
                        // Runs before the tidy-info check, so every cell-value child is marked,
                        // including the ones skipped below.
                        child.setAsOrphan();

                        OlapEvalResultCellValue value = cellValueNode.getCellValue();
                        OlapEvalResultTidyInfo tidyInfo = value.getDebuggerTidyInfo();
                        if (tidyInfo != null) {
                            int rowIndex = tidyInfo.debuggerRowIndex();

                            // One row node per distinct row index, created with tree as its parent
                            // the first time the index is seen. For example, values with row
                            // indexes 2, 0, 2 give two row nodes, for 2 and for 0.
                            OlapMdxDebugCellTidyRowNode rowNode =
                                    rowNodes.computeIfAbsent(rowIndex,
                                            r -> new OlapMdxDebugCellTidyRowNode(
                                                    collector,
                                                    tree,
                                                    r));

                            OlapResMdxTidyBuilderCellsColumn column = tidyInfo.debuggerTidyColumn();
                            OlapMdxDebugCellTidyColumnNode columnNode =
                                    rowNode.getOrCreateColumnNode(tidy, column);

                            // With paging, cells sit one level deeper, under a page node per page
                            // index. Without paging they hang directly under the column node.
                            if (tidy.isWithPaging()) {
                                int pageIndex = tidyInfo.debuggerPageIndex();
                                OlapMdxDebugCellTidyPageNode pageNode = columnNode.getOrCreatePageNode(pageIndex);
                                pageNode.adoptChildren(cellValueNode);
                            } else {
                                columnNode.adoptChildren(cellValueNode);
                            }
                        }
                    }
                }

                // sort
                tree.sortChildren(((o1, o2) -> {
                    // Rows end up in ascending row index, e.g. 2, 0 becomes 0, 2. The casts assume
                    // tree holds only row nodes at this point.
                    OlapMdxDebugCellTidyRowNode left = (OlapMdxDebugCellTidyRowNode) o1;
                    OlapMdxDebugCellTidyRowNode right = (OlapMdxDebugCellTidyRowNode) o2;
                    return left.getRowIdx() - right.getRowIdx();
                }));

                // Inside each row, column nodes are ordered by tuple index.
                tree.getChildren()
                        .forEach(r ->
                                r.sortChildren(
                                        (o1, o2) -> {
                                            OlapMdxDebugCellTidyColumnNode left = (OlapMdxDebugCellTidyColumnNode) o1;
                                            OlapMdxDebugCellTidyColumnNode right = (OlapMdxDebugCellTidyColumnNode) o2;
                                            return left.getTupleIdx() - right.getTupleIdx();
                                        }));

                // Page nodes exist only in paged mode, so this third sort level runs only then and
                // orders each column's pages by page index.
                if (tidy.isWithPaging()) {
                    tree.getChildren()
                            .forEach(r ->
                                    r.getChildren().forEach(
                                            c ->
                                                    c.sortChildren(
                                                            (o1, o2) -> {
                                                                OlapMdxDebugCellTidyPageNode left = (OlapMdxDebugCellTidyPageNode) o1;
                                                                OlapMdxDebugCellTidyPageNode right = (OlapMdxDebugCellTidyPageNode) o2;
                                                                return left.getPageIdx() - right.getPageIdx();
                                                            })));
                }
            } else if (tree.getChildrenCount() == 1) {
                // The collapse happens only for a 1 x 1 tidy table.
                if (tidy.getRowCount() == 1 && tidy.getCellsColumnCount() == 1) {
                    OlapMdxDebugNode col0 = tree.getChild(0);
                    tree.adoptChildren(col0);
                    tree.removeChild(col0);
                }
            }
        }
    }

    @Override
    public void onEnd() {
        super.onEnd();

        clearChildren();
        adoptChildren(tree);
    }

    /**
     * Linear scan of the direct children. Returns the first cell-value node whose Si is equal to
     * the argument; other node kinds are ignored. Returns null when nothing matches or there are
     * no children.
     */
    @Nullable
    public OlapMdxDebugCellValueNode getCellValueNode(OlapEvalResultSi cellValueSi) {
        int childrenCount = getChildrenCount();

        for (int idx = 0; idx < childrenCount; idx++) {
            OlapMdxDebugNode child = getChild(idx);

            if (child instanceof OlapMdxDebugCellValueNode cellValueNode) {
                if (cellValueNode.getSi().equals(cellValueSi)) {
                    return cellValueNode;
                }
            }
        }

        return null;
    }

    /**
     * Starts the descent at the tree root.
     */
    public void addCellToTree(final int[] Si, final OlapMdxDebugCellNode cell) {
        addCellToTree(tree, Si, cell);
    }

    /**
     * Walks Si from its last index down to index 1, so index 0 is never an axis level. At each
     * step it descends into the child axis node whose position equals Si[idx], creating that node
     * if none exists. For example, Si = {7, 3, 5} places the cell under tree, then the node for
     * axis index 2 at position 5, then the node for axis index 1 at position 3. The cell is then
     * added to the last node reached and its siblings are re-sorted.
     */
    private void addCellToTree(
            OlapMdxDebugNode child, final int[] Si, final OlapMdxDebugCellNode cell) {
        for (int idx = Si.length - 1; idx > 0; idx--) {
            int pos = Si[idx];
            OlapMdxDebugCellAxisNode existingChildAxis = null;

            // Stops early once a larger position is seen. This relies on the children being kept
            // in ascending position, which the sort after each insertion below maintains.
            for (OlapMdxDebugNode xchild : child.getChildren()) {
                OlapMdxDebugCellAxisNode childAxis =
                        (OlapMdxDebugCellAxisNode) xchild;
                if (childAxis.getPos() == pos) {
                    existingChildAxis = childAxis;
                    break;
                } else if (childAxis.getPos() > pos) {
                    break;
                }
            }

            if (existingChildAxis != null) {
                child = existingChildAxis;
            } else {
                // The label is the builtin axis name for this index when one exists, otherwise
                // "Axis(idx)", followed by "-" and the position.
                OlapResAxisName.Builtin axis = new OlapResAxisName(idx).getBuiltin();
                String axisName = axis == null ? "Axis(" + idx + ")" : axis.name();
                final OlapTuple[] cellTuples = cell.getCellTuples();
                final OlapTuple axisTuple;
                // Takes the axis tuple from the cell's tuples at the same index. It is left null
                // when the cell has no tuples or too few.
                if (cellTuples != null && idx < cellTuples.length) {
                    axisTuple = cellTuples[idx];
                } else {
                    axisTuple = null;
                }
                existingChildAxis =
                        new OlapMdxDebugCellAxisNode(
                                collector,
                                child,
                                axisName + "-" + pos,
                                pos,
                                axisTuple);

                // Re-sorts after the new node is built with child as its parent, which keeps the
                // ascending-position order that the early break above depends on.
                child.sortChildren(
                        (o1, o2) -> {
                            OlapMdxDebugCellAxisNode left = (OlapMdxDebugCellAxisNode) o1;
                            OlapMdxDebugCellAxisNode right = (OlapMdxDebugCellAxisNode) o2;
                            return left.getPos() - right.getPos();
                        });
                child = existingChildAxis;
            }
        }

        // Both the child list and the cell's parent field are set here.
        child.addChild(cell);
        cell.parent = child;
        // Cells that share the same leaf axis node are kept in ascending cell ordinal.
        child.sortChildren(new Comparator<>() {
            @Override
            public int compare(OlapMdxDebugNode o1, OlapMdxDebugNode o2) {
                OlapMdxDebugCellNode left = (OlapMdxDebugCellNode) o1;
                OlapMdxDebugCellNode right = (OlapMdxDebugCellNode) o2;
                return left.getCell().getOrdinal() - right.getCell().getOrdinal();
            }
        });
    }
}
