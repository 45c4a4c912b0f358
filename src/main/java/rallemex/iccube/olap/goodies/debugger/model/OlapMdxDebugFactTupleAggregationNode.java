/*
 * Debug node for aggregating a fact tuple, titled "Aggregation: " followed by the tuple's debugger
 * string, which is also the argument info. The measure shown as extra info is read from the tuple
 * itself. setValue stores the constant form of the result, and setError stores the exception
 * message as a string entity. Each call replaces whatever value was stored before.
 */
package rallemex.iccube.olap.goodies.debugger.model;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapStringEntity;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFFactsEvalTuple;
import rallemex.iccube.olap.goodies.debugger.OlapMdxDebugNodeCollector;

public class OlapMdxDebugFactTupleAggregationNode extends OlapMdxDebugNode {

    private final GFFactsEvalTuple tuple;

    private OlapScalarEntity value;

    public OlapMdxDebugFactTupleAggregationNode(
            final OlapMdxDebugNodeCollector collector,
            final OlapMdxDebugNode parentNode,
            final GFFactsEvalTuple tuple) {
        super(collector, parentNode);

        this.tuple = tuple;
    }

    @Override
    public String getTitle(OlapNameContext nameContext) {
        return "Aggregation: " + tuple.asStringForDebugger(nameContext);
    }

    @Override
    public String getReturnType() {
        return asReturnType(value);
    }

    @Override
    public String getReturnValueExtraInfo(OlapNameContext nameContext) {
        // The measure comes from the tuple, not from a separate field.
        OlapMeasureMember measure = tuple.getMeasure();
        return measure.getUniqueName(nameContext);
    }

    @Override
    public String getReturnValue(OlapNameContext nameContext) {
        return asReturnValue(nameContext, value);
    }

    @Override
    public String getArgumentInfo(OlapNameContext nameContext) {
        return tuple.asStringForDebugger(nameContext);
    }

    public void setValue(OlapScalarEntity value) {
        this.value = value.asConstant();
    }

    /**
     * The error becomes an ordinary string value, so the return type and value render like a
     * string result. The message can be null if the exception carries none.
     */
    public void setError(RuntimeException ex) {
        this.value = new OlapStringEntity<>(ex.getMessage());
    }

}
