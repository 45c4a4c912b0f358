/*
 * Compiles an MDX identifier either into a reference to an argument of the function being declared
 * or into a plain identifier instruction. A single non-delimited regular name that matches a
 * declared parameter in the context becomes an argument reference tagged with the declaring
 * function's name. Any other identifier, including multi-part or delimited ones, becomes an
 * OlapIdentifierInstr holding the full identifier.
 */
package rallemex.iccube.olap.compiler.ast.id;

import rallemex.common.mdx.scanner.token.CdMdxIdentifierToken;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.compiler.ast.MdxEntityCompiler;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.eval.function.OlapDeclaredFunctionArgumentIdentifierInstr;
import rallemex.iccube.olap.eval.function.mdx.OlapDeclaredFunctionParameter;
import rallemex.iccube.olap.eval.id.OlapIdentifierInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;

public class MdxIdentifierExpressionCompiler
extends MdxEntityCompiler<MdxIdentifierExpression> {

    @Override
    protected OlapInstr doCompile(OlapCompilationContext context, MdxIdentifierExpression mdx) {
        OlapEntityIdentifier id = createOlapIdentifier(mdx);
        OlapInstrLocationRange range = createRange(mdx);

        String name = id.asSingleNonDelimitedRegularName();
        if (name != null) {
            OlapDeclaredFunctionParameter index = context.getDeclaredFunctionParameter(name);
            if (index != null) {
                String functionName = context.getDeclaredFunctionName();
                return new OlapDeclaredFunctionArgumentIdentifierInstr(range, functionName, index);
            }
        }

        return new OlapIdentifierInstr(range, id);
    }

    /**
     * Spans parts from "from" inclusive to "to" exclusive; for example, from 1 and to 3 cover
     * parts 1 and 2.
     */
    protected OlapInstrLocationRange createRange(MdxIdentifierExpression mdx, int from, int to) {
        CdMdxIdentifierToken fromToken = mdx.getParts().get(from);
        CdMdxIdentifierToken toToken = mdx.getParts().get(to - 1);
        return createRange(fromToken, toToken);
    }

}
