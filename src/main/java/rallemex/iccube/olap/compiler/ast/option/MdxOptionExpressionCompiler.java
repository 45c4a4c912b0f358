/*
 * Turns an MDX option keyword into a constant instruction. The option token's kind is mapped by
 * hand onto the OlapOption constant of the same name and wrapped, with the node's source range, in
 * an OlapOptionInstr. No child expression is compiled through the context. Kinds without a
 * matching case raise an internal error.
 */
package rallemex.iccube.olap.compiler.ast.option;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.CdMdxTokenKind;
import rallemex.iccube.mdx.parser.ast.expression.option.MdxOptionExpression;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.compiler.ast.MdxEntityCompiler;
import rallemex.iccube.olap.entity.option.OlapOption;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.option.OlapOptionInstr;

public class MdxOptionExpressionCompiler extends MdxEntityCompiler<MdxOptionExpression> {
    @Override
    protected OlapInstr doCompile(OlapCompilationContext context, MdxOptionExpression mdx) {
        // Only the token's kind matters and its text is never read, so the spelling or case of the
        // keyword has no effect here.
        CdMdxToken token = mdx.getOption();
        CdMdxTokenKind option = token.getKind();

        OlapInstr instr;
        // The range is computed once before the switch and shared by whichever case fires, unlike
        // the operator compilers, which call createRange in each case.
        OlapInstrLocationRange range = createRange(mdx);
        switch (option) {
            // Each case pairs a token kind with the OlapOption of identical name; for example,
            // token kind DESC gives new OlapOptionInstr(range, OlapOption.DESC). A new option kind
            // needs both an OlapOption constant and a case here.
            case ADD_TO_RESULT:
                instr = new OlapOptionInstr(range, OlapOption.ADD_TO_RESULT);
                break;
            case AFTER:
                instr = new OlapOptionInstr(range, OlapOption.AFTER);
                break;
            case ALL:
                instr = new OlapOptionInstr(range, OlapOption.ALL);
                break;
            case ASC:
                instr = new OlapOptionInstr(range, OlapOption.ASC);
                break;
            case BASC:
                instr = new OlapOptionInstr(range, OlapOption.BASC);
                break;
            case BDESC:
                instr = new OlapOptionInstr(range, OlapOption.BDESC);
                break;
            case BEFORE:
                instr = new OlapOptionInstr(range, OlapOption.BEFORE);
                break;
            // Combined kinds such as BEFORE_AND_AFTER and SELF_BEFORE_AFTER are distinct
            // constants, not built from their parts.
            case BEFORE_AND_AFTER:
                instr = new OlapOptionInstr(range, OlapOption.BEFORE_AND_AFTER);
                break;
            case CASE_SENSITIVE:
                instr = new OlapOptionInstr(range, OlapOption.CASE_SENSITIVE);
                break;
            case CASE_INSENSITIVE:
                instr = new OlapOptionInstr(range, OlapOption.CASE_INSENSITIVE);
                break;
            case CONSTRAINED:
                instr = new OlapOptionInstr(range, OlapOption.CONSTRAINED);
                break;
            case DESC:
                instr = new OlapOptionInstr(range, OlapOption.DESC);
                break;
            case EXCLUDEEMPTY:
                instr = new OlapOptionInstr(range, OlapOption.EXCLUDEEMPTY);
                break;
            case INCLUDEEMPTY:
                instr = new OlapOptionInstr(range, OlapOption.INCLUDEEMPTY);
                break;
            case LEAVES:
                instr = new OlapOptionInstr(range, OlapOption.LEAVES);
                break;
            case POST:
                instr = new OlapOptionInstr(range, OlapOption.POST);
                break;
            case RECURSIVE:
                instr = new OlapOptionInstr(range, OlapOption.RECURSIVE);
                break;
            case SELF:
                instr = new OlapOptionInstr(range, OlapOption.SELF);
                break;
            case SELF_AND_AFTER:
                instr = new OlapOptionInstr(range, OlapOption.SELF_AND_AFTER);
                break;
            case SELF_AND_BEFORE:
                instr = new OlapOptionInstr(range, OlapOption.SELF_AND_BEFORE);
                break;
            case SELF_BEFORE_AFTER:
                instr = new OlapOptionInstr(range, OlapOption.SELF_BEFORE_AFTER);
                break;
            case STR_NUMBERS:
                instr = new OlapOptionInstr(range, OlapOption.STR_NUMBERS);
                break;
            case TYPED:
                instr = new OlapOptionInstr(range, OlapOption.TYPED);
                break;
            // Any option kind not listed, including one the parser accepts but this switch lacks,
            // ends compilation with a CdProgrammingException naming the kind.
            default:
                throw new CdProgrammingException("Unexpected MDX option '" + option + "'");
        }
        // instr is definitely assigned here because every case that does not throw sets it before
        // its break.
        return instr;
    }
}
