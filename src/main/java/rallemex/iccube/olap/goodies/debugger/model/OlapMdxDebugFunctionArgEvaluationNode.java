/*
 * Debug node for evaluating one named function parameter, titled "parameter: " followed by the
 * name. When the node has exactly one child, the return type, value and extra info are taken from
 * that child. Otherwise they come from the base class or from the value stored by setValue or
 * setError. The return type always carries the declared argument type as a prefix.
 */
package rallemex.iccube.olap.goodies.debugger.model;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapStringEntity;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.goodies.debugger.OlapMdxDebugNodeCollector;

import org.jetbrains.annotations.Nullable;

public class OlapMdxDebugFunctionArgEvaluationNode extends OlapMdxDebugNode {

    private final String name;
    private final OlapFunctionArgumentType type;

    @Nullable
    private OlapEntity value;

    public OlapMdxDebugFunctionArgEvaluationNode(
            final OlapMdxDebugNodeCollector collector,
            final OlapMdxDebugNode parent,
            String name,
            OlapFunctionArgumentType type) {
        super(collector, parent);
        this.name = name;
        this.type = type;
    }

    @Override
    public String getTitle(OlapNameContext nameContext) {
        return "parameter: " + name;
    }

    /**
     * Null for zero children and for two or more, which sends the getters below to their
     * fallbacks.
     */
    @Nullable
    public OlapMdxDebugNode getOnlyChild() {
        if (getChildrenCount() == 1) {
            return getChild(0);
        }

        return null;
    }

    @Override
    public String getReturnType() {
        String rType = null;

        OlapMdxDebugNode child = getOnlyChild();
        if (child != null) {
            rType = child.getReturnType();
        } else {
            rType = super.getReturnType();
        }

        // With declared type X and child type Y the result is "[as defined in parameter: X] Y"; a
        // null rType is printed as "null".
        return "[as defined in parameter: " + type + "] " + rType;
    }

    @Override
    public String getReturnValueExtraInfo(OlapNameContext nameContext) {
        OlapMdxDebugNode child = getOnlyChild();
        if (child != null) {
            return child.getReturnValueExtraInfo(nameContext);
        }

        return super.getReturnValueExtraInfo(nameContext);
    }

    @Override
    public String getReturnValue(OlapNameContext nameContext) {
        OlapMdxDebugNode child = getOnlyChild();
        if (child != null) {
            return child.getReturnValue(nameContext);
        }

        // Used only when there is no single child to delegate to.
        return asReturnValue(nameContext, value);
    }

    /**
     * Scalars are stored in constant form. Other entities, including null, are stored as given,
     * because instanceof is false for null.
     */
    public void setValue(OlapEntity value) {
        if (value instanceof OlapScalarEntity scalarEntity) {
            this.value = scalarEntity.asConstant();
        } else {
            this.value = value;
        }
    }

    public void setError(RuntimeException ex) {
        this.value = new OlapStringEntity<>(ex.getMessage());
    }

}
