/*
 * Evaluates an intrinsic property of a member. The member child node is executed, its result is
 * converted to a member, and the property is evaluated against it with the context's member
 * property evaluation context. Empty outcomes, an MDX null entity or a conversion that yields no
 * member, return the shared empty entity instead of failing. An entity that cannot become a member
 * raises a property type mismatch.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.properties.member.OlapIntrinsicMemberProperty;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.function.OlapIntrinsicMemberPropertyCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;

import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

public class GFIntrinsicMemberPropertyCallNode extends GFNode {
    private final OlapIntrinsicMemberPropertyCallInstr instr;
    private final OlapIntrinsicMemberProperty property;
    private final GFNode member;


    public GFIntrinsicMemberPropertyCallNode(boolean markedForValueEvaluation, OlapIntrinsicMemberPropertyCallInstr instr, OlapIntrinsicMemberProperty property, GFNode member) {
        super(markedForValueEvaluation);
        this.instr = instr;
        this.property = property;
        this.member = member;
    }


    @Override
    public OlapInstrLocationRange getLocationRange() {
        return instr.getLocationRange();
    }


    @Override
    public String getMdxForDrillthrough() {
        return instr.getMdxForDrillthrough();
    }


    @Override
    public @Nullable OlapTupleDimensionality getTupleDimensionality() {
        // Null is reported for dimensionality, whatever the property or member.
        return null;
    }


    @Override
    public void forEachNode(Consumer<GFNode> consumer) {
        super.forEachNode(consumer);
        member.forEachNode(consumer);
    }


    @Override
    protected OlapEntity evaluate(GFContext context, GFTupleEvaluator evaluator) {
        OlapEntity memberEntity = this.member.execute(context, evaluator);
        // An MDX null member short-circuits to the empty entity before any conversion is tried.
        if (memberEntity.isMdxNull()) {
            return OlapEmptyEntity.INSTANCE;
        }

        // Applicability is checked first so only convertible entities reach toNullableMember;
        // others fail with PROPERTY_TYPE_MISMATCH, naming the property, the expected "member" type
        // and the entity's friendly type name.
        if (memberEntity.isToMemberApplicable(context.getPrepareContext())) {
            OlapMember nullableMember = memberEntity.toNullableMember(context.getPrepareContext());
            // Conversion can still give no member, which is treated the same as an MDX null
            // member.
            if (nullableMember == null) {
                return OlapEmptyEntity.INSTANCE;
            }
            OlapMember member = nullableMember;
            OlapScalarEntity value = property.eval(context.getMemberPropertyEvalContext(), member);
            return value;
        } else {
            throw new OlapEvaluationException(context, OlapErrorCode.PROPERTY_TYPE_MISMATCH, property.getName(), "member", memberEntity.getFriendlyTypeName());
        }
    }


    @Override
    public String toStringForDebugger() {
        return instr.toStringForDebugger();
    }
}
