/*
 * Compiles the set item operator form into a call of the regular "Item" function, so it evaluates
 * like Item(set, index). The set expression is compiled before the index.
 */
package rallemex.iccube.olap.compiler.ast.function;

import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.expression.set.MdxSetItemOperatorExpression;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.compiler.ast.MdxEntityCompiler;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.function.OlapMultiArgFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

public class MdxSetItemOperatorExpressionCompiler
extends MdxEntityCompiler<MdxSetItemOperatorExpression> {

    @Override
    public OlapFunctionCallInstr doCompile(OlapCompilationContext context, MdxSetItemOperatorExpression mdx) {
        // The function is looked up by name on each compile.
        OlapFunction item = context.lookupExistingRegularFunction("Item");

        MdxExpression setExpression = mdx.getSet();
        OlapInstr setInstr = context.compile(setExpression);

        MdxExpression indexExpression = mdx.getIndex();
        OlapInstr indexInstr = context.compile(indexExpression);

        // Arguments go as set then index; the notation flag records that the call came from the
        // operator form and not an explicit call.
        return new OlapMultiArgFunctionCallInstr(createRange(mdx), OlapFunctionCallInstr.Notation.FUNCTION_SET_ITEM_OPERATOR, item, setInstr, indexInstr);
    }

}
