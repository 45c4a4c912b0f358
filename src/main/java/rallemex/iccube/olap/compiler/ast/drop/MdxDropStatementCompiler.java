/*
 * Generic base of the drop-statement compilers. It restricts their expression type to
 * drop-statement expressions and adds no members.
 */
package rallemex.iccube.olap.compiler.ast.drop;

import rallemex.iccube.mdx.parser.ast.expression.drop.MdxDropStatementExpression;
import rallemex.iccube.olap.compiler.ast.MdxEntityCompiler;

public abstract class MdxDropStatementCompiler<EXPR extends MdxDropStatementExpression>
extends MdxEntityCompiler<EXPR> {

}
