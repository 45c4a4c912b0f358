/*
 * Debug node for the evaluation of one calculated member. Its value or its error is filled in by
 * setValue or setError, and the getters report a recorded error in preference to the value. A
 * member defined at select-statement level shows no formula and keeps its source range. Any other
 * member drops its range at onEnd and shows its formula text instead.
 */
package rallemex.iccube.olap.goodies.debugger.model;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.member.OlapCalculatedMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.goodies.debugger.OlapMdxDebugNodeCollector;

import org.jetbrains.annotations.Nullable;

public class OlapMdxDebugCalcMemberNode extends OlapMdxDebugNode {

    private final OlapCalculatedMember calculatedMember;
    @Nullable
    private OlapScalarEntity value;
    @Nullable
    private Throwable exception;

    public OlapMdxDebugCalcMemberNode(OlapMdxDebugNodeCollector collector, OlapMdxDebugNode parent, OlapCalculatedMember calculatedMember) {
        super(collector, parent);
        this.calculatedMember = calculatedMember;
    }

    @Override
    public void onEnd() {
        // Only members not defined in the select statement have their range invalidated, and this
        // happens before the base end handling runs.
        if (!calculatedMember.isDefinedAtSelectStatementLevel()) {
            invalidateRangeR();
        }
        super.onEnd();
    }

    @Override
    public String getFormula() {
        if (!calculatedMember.isDefinedAtSelectStatementLevel()) {
            return calculatedMember.getFormula().getMdx();
        }
        return "";
    }

    @Override
    public String getTitle(OlapNameContext nameContext) {
        return "Calc. Member : " + calculatedMember.getUniqueName(nameContext);
    }

    @Override
    protected OlapMdxDebugNode.Range doGetRange() {
        // The range is built from the member's id location: its hash, start, end and line number.
        OlapInstrLocationRange idRange = calculatedMember.getIdRange();
        return new OlapMdxDebugNode.Range(idRange.mdxHash(), idRange.from(), idRange.to(), idRange.lineNumber());
    }

    @Override
    public String getReturnType() {
        // A recorded error takes priority; if neither an error nor a value was set, the null value
        // is passed on to asReturnType.
        if (exception != null) {
            return asReturnType(exception);
        }
        return asReturnType(value);
    }

    @Override
    public String getReturnValueExtraInfo(OlapNameContext nameContext) {
        return "SOLVE_ORDER:" + calculatedMember.getSolveOrder();
    }

    @Override
    public String getReturnValue(OlapNameContext nameContext) {
        if (exception != null) {
            return asReturnValue(exception);
        }
        return asReturnValue(nameContext, value);
    }

    @Override
    public String getArgumentInfo(OlapNameContext nameContext) {
        return calculatedMember.getUniqueName(nameContext);
    }

    public void setValue(OlapScalarEntity value) {
        // Stores the constant form of the value rather than the entity passed in.
        this.value = value.asConstant();
    }

    public void setError(Throwable exception) {
        this.exception = exception;
    }

    public OlapCalculatedMember getCalculatedMember() {
        return calculatedMember;
    }
}
