/*
 * Translates a binary MDX operator node into an evaluation instruction. Both operand subtrees are
 * compiled through the context, then the token kind picks an operator singleton. That singleton is
 * wrapped in a generic OlapBinaryOperatorCallInstr together with the node's source range and the
 * two compiled operands. OR alone gets its own instruction class, OlapBinaryOperatorOrCallInstr,
 * which takes no operator object. Token kinds outside the listed set are treated as an internal
 * error.
 */
package rallemex.iccube.olap.compiler.ast.operator;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.mdx.scanner.CdMdxTokenKind;
import rallemex.iccube.mdx.parser.ast.expression.operator.MdxBinaryOperatorCallExpression;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.compiler.ast.MdxEntityCompiler;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.operator.binary.OlapBinaryOperatorCallInstr;
import rallemex.iccube.olap.eval.operator.binary.OlapBinaryOperatorOrCallInstr;
import rallemex.iccube.olap.eval.operator.binary.ops.comparison.OlapEqualEqualOperator;
import rallemex.iccube.olap.eval.operator.binary.ops.comparison.OlapEqualOperator;
import rallemex.iccube.olap.eval.operator.binary.ops.comparison.OlapGreaterGreaterOperator;
import rallemex.iccube.olap.eval.operator.binary.ops.comparison.OlapGreaterGreaterOrEqualOperator;
import rallemex.iccube.olap.eval.operator.binary.ops.comparison.OlapGreaterOperator;
import rallemex.iccube.olap.eval.operator.binary.ops.comparison.OlapGreaterOrEqualOperator;
import rallemex.iccube.olap.eval.operator.binary.ops.comparison.OlapLowerLowerOperator;
import rallemex.iccube.olap.eval.operator.binary.ops.comparison.OlapLowerLowerOrEqualOperator;
import rallemex.iccube.olap.eval.operator.binary.ops.comparison.OlapLowerOperator;
import rallemex.iccube.olap.eval.operator.binary.ops.comparison.OlapLowerOrEqualOperator;
import rallemex.iccube.olap.eval.operator.binary.ops.comparison.OlapNotEqualEqualOperator;
import rallemex.iccube.olap.eval.operator.binary.ops.comparison.OlapNotEqualOperator;
import rallemex.iccube.olap.eval.operator.binary.ops.is.OlapIsNotOperator;
import rallemex.iccube.olap.eval.operator.binary.ops.is.OlapIsOperator;
import rallemex.iccube.olap.eval.operator.binary.ops.logical.OlapAndOperator;
import rallemex.iccube.olap.eval.operator.binary.ops.logical.OlapXorOperator;
import rallemex.iccube.olap.eval.operator.binary.ops.math.OlapDivideOperator;
import rallemex.iccube.olap.eval.operator.binary.ops.math.OlapMinusOperator;
import rallemex.iccube.olap.eval.operator.binary.ops.math.OlapMultiplyOperator;
import rallemex.iccube.olap.eval.operator.binary.ops.math.OlapPlusOperator;
import rallemex.iccube.olap.eval.operator.binary.ops.math.OlapPowerOperator;
import rallemex.iccube.olap.eval.operator.binary.ops.range.OlapRangeOperator;

public class MdxBinaryOperatorCallExpressionCompiler extends MdxEntityCompiler<MdxBinaryOperatorCallExpression> {
    @Override
    protected final OlapInstr doCompile(OlapCompilationContext context, MdxBinaryOperatorCallExpression mdx) {
        // Operands are compiled left, then right, before the kind is inspected, so an unsupported
        // kind still compiles both subtrees before the exception is thrown.
        OlapInstr left = context.compile(mdx.left());
        OlapInstr right = context.compile(mdx.right());

        CdMdxTokenKind kind = mdx.getKind();
        switch (kind) {
            // Arithmetic and range kinds: for example a+b, with kind PLUS, yields an instruction
            // holding OlapPlusOperator.INSTANCE with the compiled a as left and the compiled b as
            // right; operand order is kept as written, which matters for MINUS, DIVIDE, POWER and
            // RANGE.
            case PLUS:
                return new OlapBinaryOperatorCallInstr(createRange(mdx), OlapPlusOperator.INSTANCE, left, right);
            case MINUS:
                return new OlapBinaryOperatorCallInstr(createRange(mdx), OlapMinusOperator.INSTANCE, left, right);
            case MULTIPLY:
                return new OlapBinaryOperatorCallInstr(createRange(mdx), OlapMultiplyOperator.INSTANCE, left, right);
            case DIVIDE:
                return new OlapBinaryOperatorCallInstr(createRange(mdx), OlapDivideOperator.INSTANCE, left, right);
            case POWER:
                return new OlapBinaryOperatorCallInstr(createRange(mdx), OlapPowerOperator.INSTANCE, left, right);
            case RANGE:
                return new OlapBinaryOperatorCallInstr(createRange(mdx), OlapRangeOperator.INSTANCE, left, right);
            // Doubled-symbol kinds (EQEQ, NEQEQ, GGT, GGE, LLT, LLE) map to operator classes
            // distinct from the single-symbol comparisons below, so each family keeps its own
            // comparison logic.
            case EQEQ:
                return new OlapBinaryOperatorCallInstr(createRange(mdx), OlapEqualEqualOperator.INSTANCE, left, right);
            case NEQEQ:
                return new OlapBinaryOperatorCallInstr(createRange(mdx), OlapNotEqualEqualOperator.INSTANCE, left, right);
            case GGT:
                return new OlapBinaryOperatorCallInstr(createRange(mdx), OlapGreaterGreaterOperator.INSTANCE, left, right);
            case GGE:
                return new OlapBinaryOperatorCallInstr(createRange(mdx), OlapGreaterGreaterOrEqualOperator.INSTANCE, left, right);
            case LLT:
                return new OlapBinaryOperatorCallInstr(createRange(mdx), OlapLowerLowerOperator.INSTANCE, left, right);
            case LLE:
                return new OlapBinaryOperatorCallInstr(createRange(mdx), OlapLowerLowerOrEqualOperator.INSTANCE, left, right);
            case EQ:
                return new OlapBinaryOperatorCallInstr(createRange(mdx), OlapEqualOperator.INSTANCE, left, right);
            case NE:
                return new OlapBinaryOperatorCallInstr(createRange(mdx), OlapNotEqualOperator.INSTANCE, left, right);
            case GT:
                return new OlapBinaryOperatorCallInstr(createRange(mdx), OlapGreaterOperator.INSTANCE, left, right);
            case GE:
                return new OlapBinaryOperatorCallInstr(createRange(mdx), OlapGreaterOrEqualOperator.INSTANCE, left, right);
            case LT:
                return new OlapBinaryOperatorCallInstr(createRange(mdx), OlapLowerOperator.INSTANCE, left, right);
            case LE:
                return new OlapBinaryOperatorCallInstr(createRange(mdx), OlapLowerOrEqualOperator.INSTANCE, left, right);
            // AND and XOR go through the generic instruction with their own operator objects.
            case AND:
                return new OlapBinaryOperatorCallInstr(createRange(mdx), OlapAndOperator.INSTANCE, left, right);
            // OR is the one kind built without an operator singleton; its behaviour lives entirely
            // in OlapBinaryOperatorOrCallInstr.
            case OR:
                return new OlapBinaryOperatorOrCallInstr(createRange(mdx), left, right);
            case XOR:
                return new OlapBinaryOperatorCallInstr(createRange(mdx), OlapXorOperator.INSTANCE, left, right);
            // IS and IS_NOT get separate operator objects rather than one operator with a negation
            // flag.
            case IS:
                return new OlapBinaryOperatorCallInstr(createRange(mdx), OlapIsOperator.INSTANCE, left, right);
            case IS_NOT:
                return new OlapBinaryOperatorCallInstr(createRange(mdx), OlapIsNotOperator.INSTANCE, left, right);
            // Reaching here means a binary node carries a kind this switch does not handle; adding
            // a new binary token kind requires a case here as well as its operator class.
            default:
                throw new CdProgrammingException("Unexpected operator [" + kind + "]");
        }
    }
}
