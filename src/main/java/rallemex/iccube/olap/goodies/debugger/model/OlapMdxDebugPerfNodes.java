/*
 * Groups performance nodes under a "Performance" heading. It is built with a parent, and setRoot
 * later attaches it to the given root only when it has children, so an empty group is never added
 * to the tree.
 */
package rallemex.iccube.olap.goodies.debugger.model;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.goodies.debugger.OlapMdxDebugNodeCollector;

public class OlapMdxDebugPerfNodes extends OlapMdxDebugNode {
    public OlapMdxDebugPerfNodes(OlapMdxDebugNodeCollector mc, OlapMdxDebugNode parent) {
        super(mc, parent, 0, 0);
    }

    @Override
    public String getTitle(OlapNameContext nc) {
        return "Performance";
    }

    public void setRoot(OlapMdxDebugNode myRoot) {
        if(getChildrenCount() > 0) {
            this.parent = myRoot;
            this.parent.addChild(this);
        }
    }
}
