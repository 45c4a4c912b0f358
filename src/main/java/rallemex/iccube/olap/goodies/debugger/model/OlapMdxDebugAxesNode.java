/*
 * Debug tree node flagged by isAxes and always titled "Select"; everything else comes from the
 * base node.
 */
package rallemex.iccube.olap.goodies.debugger.model;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.goodies.debugger.OlapMdxDebugNodeCollector;

import org.jetbrains.annotations.Nullable;

public class OlapMdxDebugAxesNode extends OlapMdxDebugNode {
    public OlapMdxDebugAxesNode(OlapMdxDebugNodeCollector collector, @Nullable OlapMdxDebugNode parent) {
        super(collector, parent);
    }

    @Override
    public boolean isAxes() {
        return true;
    }

    @Override
    public String getTitle(OlapNameContext nameContext) {
        return "Select";
    }
}
