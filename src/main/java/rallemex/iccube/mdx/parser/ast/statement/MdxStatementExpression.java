/*
 * Base for parsed MDX statement nodes; a statement never carries native function source, so this
 * lookup is fixed to return null.
 */
package rallemex.iccube.mdx.parser.ast.statement;

import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.expression.function.MdxFunctionNativeBodyExpression;

import org.jetbrains.annotations.Nullable;

public abstract class MdxStatementExpression extends MdxExpression {

    @Override
    @Nullable
    public MdxFunctionNativeBodyExpression getNativeFunctionSourceCode() {
        return null;
    }
}
