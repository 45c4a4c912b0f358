/*
 * Debug node that groups a function body's evaluation under the fixed title "function body", with
 * no state or behaviour beyond its parent class.
 */
package rallemex.iccube.olap.goodies.debugger.model;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.goodies.debugger.OlapMdxDebugNodeCollector;

public class OlapMdxDebugFunctionBodyEvaluationNode extends OlapMdxDebugNode {

    public OlapMdxDebugFunctionBodyEvaluationNode(
            final OlapMdxDebugNodeCollector collector,
            final OlapMdxDebugNode parent) {
        super(collector, parent);
    }

    @Override
    public String getTitle(OlapNameContext nameContext) {
        return "function body";
    }

}
