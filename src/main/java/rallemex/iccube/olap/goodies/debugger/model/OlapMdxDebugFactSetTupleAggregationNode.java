/*
 * Debug node for one aggregation of a measure over a fact tuple, titled "S-Aggregation: " followed
 * by the tuple's debugger string. The measure and the tuple are fixed at construction, while the
 * value arrives later through setValue. The return type and return value are rendered from that
 * value by the base-class helpers. The measure's unique name is the extra info and, followed by
 * the tuple string, the argument info.
 */
package rallemex.iccube.olap.goodies.debugger.model;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFFactsEvalTuple;
import rallemex.iccube.olap.goodies.debugger.OlapMdxDebugNodeCollector;

public class OlapMdxDebugFactSetTupleAggregationNode extends OlapMdxDebugNode {

    private final OlapMeasureMember measure;
    private final GFFactsEvalTuple tuple;

    /**
     * Null until setValue runs; the return getters render whatever is stored.
     */
    private OlapScalarEntity value;

    public OlapMdxDebugFactSetTupleAggregationNode(
            final OlapMdxDebugNodeCollector collector,
            final OlapMdxDebugNode parentNode,
            final OlapMeasureMember measure,
            final GFFactsEvalTuple tuple) {
        super(collector, parentNode);

        this.measure = measure;
        this.tuple = tuple;
    }

    @Override
    public String getTitle(OlapNameContext nameContext) {
        return "S-Aggregation: " + tuple.asStringForDebugger(nameContext);
    }

    @Override
    public String getReturnType() {
        return asReturnType(value);
    }

    @Override
    public String getReturnValueExtraInfo(OlapNameContext nameContext) {
        return measure.getUniqueName(nameContext);
    }

    @Override
    public String getReturnValue(OlapNameContext nameContext) {
        return asReturnValue(nameContext, value);
    }

    @Override
    public String getArgumentInfo(OlapNameContext nameContext) {
        return measure.getUniqueName(nameContext) + " " + tuple.asStringForDebugger(nameContext);
    }

    /**
     * Stores the constant form rather than the value passed in, so a null argument throws
     * NullPointerException.
     */
    public void setValue(OlapScalarEntity value) {
        this.value = value.asConstant();
    }

}
