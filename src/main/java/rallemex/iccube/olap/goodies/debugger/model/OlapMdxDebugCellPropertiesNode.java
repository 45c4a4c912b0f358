/*
 * Debug node titled "Cell Properties" whose addChild does nothing, so any node added under it is
 * dropped and it stays a leaf.
 */
package rallemex.iccube.olap.goodies.debugger.model;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.goodies.debugger.OlapMdxDebugNodeCollector;

public class OlapMdxDebugCellPropertiesNode extends OlapMdxDebugNode {
    public OlapMdxDebugCellPropertiesNode(OlapMdxDebugNodeCollector collector, OlapMdxDebugNode parent) {
        super(collector, parent);
    }

    @Override
    public String getTitle(OlapNameContext nameContext) {
        return "Cell Properties";
    }

    @Override
    public void addChild(OlapMdxDebugNode child) {
    }
}
