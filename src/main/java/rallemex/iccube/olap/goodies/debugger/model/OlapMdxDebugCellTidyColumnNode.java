/*
 * Debug node for one column of a tidy table result, identified by tupleIdx and carrying a name
 * caption. It groups page nodes beneath it, creating each page lazily and only once per index. Its
 * time is the sum of its children.
 */
package rallemex.iccube.olap.goodies.debugger.model;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.result.tidy.debug.OlapResMdxTidyMaterializedTableNameCaption;
import rallemex.iccube.olap.goodies.debugger.OlapMdxDebugNodeCollector;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class OlapMdxDebugCellTidyColumnNode extends OlapMdxDebugNode {

    private final int tupleIdx;
    private final OlapResMdxTidyMaterializedTableNameCaption name;
    /**
     * Null until the first page is requested; keyed by page index.
     */
    private Map<Integer, OlapMdxDebugCellTidyPageNode> pageNodes;

    public OlapMdxDebugCellTidyColumnNode(OlapMdxDebugNodeCollector collector, @Nullable OlapMdxDebugNode parent, int tupleIdx, OlapResMdxTidyMaterializedTableNameCaption name) {
        super(collector, parent, 0, 0);
        this.tupleIdx = tupleIdx;
        this.name = name;
    }

    public int getTupleIdx() {
        return tupleIdx;
    }

    public OlapResMdxTidyMaterializedTableNameCaption getName() {
        return name;
    }

    @Override
    public String getTitle(OlapNameContext nameContext) {
        return "Column : " + name.caption;
    }

    @Override
    public String getTuple(OlapNameContext nameContext) {
        return null;
    }

    @Override
    public long getExecTimeMillis() {
        return getExecTimeMillisFromChildren();
    }

    public OlapMdxDebugCellTidyPageNode getOrCreatePageNode(int pageIdx) {
        if (pageNodes == null) {
            pageNodes = new HashMap<>();
        }
        // computeIfAbsent returns the existing node for a repeated index, so asking for page 0
        // twice yields the same node, with this column as its parent.
        return pageNodes.computeIfAbsent(pageIdx, t -> new OlapMdxDebugCellTidyPageNode(collector, this, pageIdx));
    }
}
