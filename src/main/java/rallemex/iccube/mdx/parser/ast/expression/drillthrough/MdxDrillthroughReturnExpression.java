/*
 * Common base for drillthrough return columns, requiring each to expose an optional user name and
 * its own toString.
 */
package rallemex.iccube.mdx.parser.ast.expression.drillthrough;

import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;

import org.jetbrains.annotations.Nullable;

public abstract class MdxDrillthroughReturnExpression extends MdxExpression {
    @Nullable
    public abstract String getUserDefinedName();

    @Override
    public abstract String toString();
}
