/*
 * Debug node for one page under a tidy column, with zero time of its own; its time is the sum of
 * its children and it shows no tuple.
 */
package rallemex.iccube.olap.goodies.debugger.model;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.goodies.debugger.OlapMdxDebugNodeCollector;

import org.jetbrains.annotations.Nullable;

public class OlapMdxDebugCellTidyPageNode extends OlapMdxDebugNode {

    private final int pageIdx;

    public OlapMdxDebugCellTidyPageNode(OlapMdxDebugNodeCollector collector, @Nullable OlapMdxDebugNode parent, int pageIdx) {
        super(collector, parent, 0, 0);
        this.pageIdx = pageIdx;
    }

    public int getPageIdx() {
        return pageIdx;
    }

    @Override
    public String getTitle(OlapNameContext nameContext) {
        // The title is one-based: pageIdx 0 shows as "Page : 1".
        return "Page : " + (pageIdx + 1);
    }

    @Override
    public String getTuple(OlapNameContext nameContext) {
        return null;
    }

    @Override
    public long getExecTimeMillis() {
        return getExecTimeMillisFromChildren();
    }
}
