/*
 * Debug node that counts tuple iterations over a fact set: each onTupleIteration call adds one,
 * and the title shows the running count, e.g. three calls give "Iteration { 3... }". A truncated
 * flag is stored only for callers to set and read.
 */
package rallemex.iccube.olap.goodies.debugger.model;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.goodies.debugger.OlapMdxDebugNodeCollector;

public class OlapMdxDebugFactSetIterationNode extends OlapMdxDebugNode {

    private int iterationCount;
    private boolean truncated;

    public OlapMdxDebugFactSetIterationNode(
            final OlapMdxDebugNodeCollector collector,
            final OlapMdxDebugNode parentNode) {
        super(collector, parentNode);
    }

    @Override
    public String getTitle(OlapNameContext nameContext) {
        return "Iteration { " + iterationCount + "... }";
    }

    public void onTupleIteration() {
        iterationCount++;
    }

    public void setTruncated(boolean truncated) {
        this.truncated = truncated;
    }

    public boolean isTruncated() {
        return truncated;
    }

}
