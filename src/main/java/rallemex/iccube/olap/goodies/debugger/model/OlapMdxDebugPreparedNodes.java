/*
 * Groups prepared-instruction nodes under a "Prepared Nodes" heading. Its execution time is not
 * measured on this node but is taken from its children through the inherited
 * getExecTimeMillisFromChildren.
 */
package rallemex.iccube.olap.goodies.debugger.model;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.goodies.debugger.OlapMdxDebugNodeCollector;

public class OlapMdxDebugPreparedNodes extends OlapMdxDebugNode {
    public OlapMdxDebugPreparedNodes(OlapMdxDebugNodeCollector mc, OlapMdxDebugNode parent) {
        super(mc, parent);
    }

    @Override
    public String getTitle(OlapNameContext nc) {
        return "Prepared Nodes";
    }

    @Override
    public long getExecTimeMillis() {
        return getExecTimeMillisFromChildren();
    }
}
