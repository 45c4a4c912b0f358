/*
 * Compiles a unary MDX operator node. The single operand is compiled through the context, then
 * NOT, PLUS or MINUS selects the matching operator singleton, which is wrapped with the source
 * range and the operand in an OlapUnaryOperatorCallInstr; any other kind is an internal error.
 */
package rallemex.iccube.olap.compiler.ast.operator;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.mdx.scanner.CdMdxTokenKind;
import rallemex.iccube.mdx.parser.ast.expression.operator.MdxUnaryOperatorCallExpression;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.compiler.ast.MdxEntityCompiler;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.operator.unary.OlapUnaryOperatorCallInstr;
import rallemex.iccube.olap.eval.operator.unary.ops.OlapNotOperator;
import rallemex.iccube.olap.eval.operator.unary.ops.OlapUnaryMinusOperator;
import rallemex.iccube.olap.eval.operator.unary.ops.OlapUnaryPlusOperator;

public class MdxUnaryOperatorCallExpressionCompiler extends MdxEntityCompiler<MdxUnaryOperatorCallExpression> {
    @Override
    public final OlapInstr doCompile(OlapCompilationContext context, MdxUnaryOperatorCallExpression mdx) {
        OlapInstr operand = context.compile(mdx.operand());
        CdMdxTokenKind kind = mdx.getKind();
        switch (kind) {
            case NOT:
                return new OlapUnaryOperatorCallInstr(createRange(mdx), OlapNotOperator.INSTANCE, operand);
            // PLUS and MINUS are the same token kinds the binary compiler uses; the node type, not
            // the token, decides that -x maps to OlapUnaryMinusOperator here.
            case PLUS:
                return new OlapUnaryOperatorCallInstr(createRange(mdx), OlapUnaryPlusOperator.INSTANCE, operand);
            case MINUS:
                return new OlapUnaryOperatorCallInstr(createRange(mdx), OlapUnaryMinusOperator.INSTANCE, operand);
            default:
                throw new CdProgrammingException("Unexpected unary operator [" + kind + "]");
        }
    }
}
