/*
 * Implements the MDX range operator between two members as a single shared binary operator.
 * executeForEntity turns each operand into a member and treats an MDX null operand as an open
 * bound. It then checks that two present bounds sit on the same level and lets OlapLevel.range
 * build the result under the context's member filter. executeForNull sends null operands down the
 * same path, and non-empty behavior is delegated to the shared range rule.
 */
package rallemex.iccube.olap.eval.operator.binary.ops.range;

import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorFactoryContext;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorOperator;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.component.naming.ONames;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.operator.binary.OlapBinaryOperator;
import rallemex.iccube.olap.eval.operator.common.OlapOperatorName;
import rallemex.iccube.olap.eval.select.context.OlapNonEmptyBehaviorException;

public class OlapRangeOperator extends OlapBinaryOperator {

    /**
     * Only instance; the private constructor keeps callers from creating others.
     */
    public static final OlapRangeOperator INSTANCE = new OlapRangeOperator();

    private OlapRangeOperator() {
        super(OlapOperatorName.RANGE);
    }

    /**
     * A range always yields members rather than a value, so neither scalar check ever answers
     * true.
     */
    @Override
    public boolean isPossiblyScalar() {
        return false;
    }

    @Override
    public boolean isAlwaysScalar() {
        return false;
    }

    @Override
    public S_NonEmptyBehavior nonEmptyBehavior(S_NonEmptyBehaviorFactoryContext context, GFNode left, GFNode right) throws OlapNonEmptyBehaviorException {
        return S_NonEmptyBehaviorOperator.range(context, left, right);
    }

    @Override
    protected OlapEntity executeForEntity(GFContext context, GFTupleEvaluator evaluator, OlapEntity left, OlapEntity right) {
        OlapMember from, to;
        // An MDX null side becomes a null bound, which is handed to OlapLevel.range as is.
        if (left.isMdxNull()) {
            from = null;
        } else {
            // onOperatorSyntaxError always throws, so an operand that cannot become a member ends
            // evaluation here with both operand type names.
            if (!left.isToMemberApplicable(context.getPrepareContext())) {
                return onOperatorSyntaxError(context, left, right);
            }
            from = left.toNullableMember(context.getPrepareContext());
        }

        if (right.isMdxNull()) {
            to = null;
        } else {
            if (!right.isToMemberApplicable(context.getPrepareContext())) {
                return onOperatorSyntaxError(context, left, right);
            }
            to = right.toNullableMember(context.getPrepareContext());
        }
        // toNullableMember may still give null, so the level check runs only when both sides
        // produced a member: two members on different levels throw
        // RANGE_OPERATOR_MEMBER_LEVEL_MISMATCH, while a null side skips the check.
        OlapLevel fromLevel = from == null ? null : from.getLevel();
        OlapLevel toLevel = to == null ? null : to.getLevel();
        if (fromLevel != null && toLevel != null && !fromLevel.equals(toLevel)) {
            throw new OlapEvaluationException(context, OlapErrorCode.RANGE_OPERATOR_MEMBER_LEVEL_MISMATCH, ONames.uname4Log(from), ONames.uname4Log(to));
        }
        return OlapLevel.range(context.getMemberFilter(), from, to);
    }

    /**
     * Null operands are handled by the isMdxNull checks in executeForEntity rather than being
     * rejected here.
     */
    @Override
    public OlapEntity executeForNull(GFContext context, GFTupleEvaluator evaluator, OlapEntity left, OlapEntity right) {
        return executeForEntity(context, evaluator, left, right);
    }
}
