/*
 * Debug node for one row of a tidy table result, with column nodes beneath it keyed by tuple
 * index. Its time is the sum of its children and it shows no tuple. The title is one-based, so
 * rowIdx 0 reads "Row : 1".
 */
package rallemex.iccube.olap.goodies.debugger.model;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.result.tidy.OlapResMdxTidyTable;
import rallemex.iccube.olap.entity.result.tidy.builder.OlapResMdxTidyBuilderCellsColumn;
import rallemex.iccube.olap.entity.result.tidy.debug.OlapResMdxTidyMaterializedTableBuilder;
import rallemex.iccube.olap.entity.result.tidy.debug.OlapResMdxTidyMaterializedTableNameCaption;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.goodies.debugger.OlapMdxDebugNodeCollector;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class OlapMdxDebugCellTidyRowNode extends OlapMdxDebugNode {

    private final int rowIdx;
    /**
     * Created eagerly, unlike the column node's lazily built page map.
     */
    private final Map<Integer, OlapMdxDebugCellTidyColumnNode> columnNodes = new HashMap<>();

    public OlapMdxDebugCellTidyRowNode(OlapMdxDebugNodeCollector collector, @Nullable OlapMdxDebugNode parent, int rowIdx) {
        super(collector, parent, 0, 0);
        this.rowIdx = rowIdx;
    }

    public int getRowIdx() {
        return rowIdx;
    }

    @Override
    public String getTitle(OlapNameContext nameContext) {
        return "Row : " + (rowIdx + 1);
    }

    @Override
    public String getTuple(OlapNameContext nameContext) {
        return null;
    }

    @Override
    public long getExecTimeMillis() {
        return getExecTimeMillisFromChildren();
    }

    public OlapMdxDebugCellTidyColumnNode getOrCreateColumnNode(OlapResMdxTidyTable tidy, OlapResMdxTidyBuilderCellsColumn column) {
        OlapTuple tuple = column.getTuple();
        int tupleIdx = column.getTupleIdx();
        // The caption is built only when the index is new. A later column with the same tuple
        // index returns the first node, which keeps its caption even if the tuple differs.
        return columnNodes.computeIfAbsent(tupleIdx, (t) -> {
            OlapResMdxTidyMaterializedTableNameCaption name = OlapResMdxTidyMaterializedTableBuilder.createCellsColumnNameCaption(tidy, tuple);
            return new OlapMdxDebugCellTidyColumnNode(collector, this, t, name);
        });
    }
}
