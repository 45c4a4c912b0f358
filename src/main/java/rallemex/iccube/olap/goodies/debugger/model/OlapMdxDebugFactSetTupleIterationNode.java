/*
 * Debug node for one iteration step over a tuple of members, titled "S-Iteration: " followed by
 * the tuple as an MDX string. The value given to setValue is stored as is and drives the return
 * type, the return value and the extra info.
 */
package rallemex.iccube.olap.goodies.debugger.model;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.tuple.IOlapMembers;
import rallemex.iccube.olap.entity.tuple.OlapRegularTuple;
import rallemex.iccube.olap.goodies.debugger.OlapMdxDebugNodeCollector;

public class OlapMdxDebugFactSetTupleIterationNode extends OlapMdxDebugNode {

    private final IOlapMembers tuple;
    private OlapEntity value;

    public OlapMdxDebugFactSetTupleIterationNode(
            final OlapMdxDebugNodeCollector collector,
            final OlapMdxDebugNode parentNode,
            IOlapMembers tuple) {
        super(collector, parentNode);

        this.tuple = tuple;
    }

    @Override
    public String getTitle(OlapNameContext nameContext) {
        // Title and argument info use the same toMdxString call with the same arguments, true and
        // 512, so both show the same tuple text.
        return "S-Iteration: " + OlapRegularTuple.toMdxString(
                tuple, nameContext, true, 512);
    }

    @Override
    public String getReturnType() {
        return asReturnType(value);
    }

    @Override
    public String getReturnValueExtraInfo(OlapNameContext nameContext) {
        return asReturnValueExtraInfo(value);
    }

    @Override
    public String getReturnValue(OlapNameContext nameContext) {
        return asReturnValue(nameContext, value);
    }

    @Override
    public String getArgumentInfo(OlapNameContext nameContext) {
        return OlapRegularTuple.toMdxString(
                tuple, nameContext, true, 512);
    }

    /**
     * Unlike the aggregation nodes, this keeps the value as passed, without asConstant, and
     * accepts null.
     */
    public void setValue(OlapEntity value) {
        this.value = value;
    }

}
