/*
 * Base type for one DRILLTHROUGH RETURN item, built on a parsed return expression. Subclasses set
 * the item up against an evaluation context and create the processors that produce its columns.
 * This class derives the error location, the optional user-defined column name and the MDX text
 * from the expression.
 */
package rallemex.iccube.olap.goodies.drillthrough;

import rallemex.iccube.exception.OlapErrorLocation;
import rallemex.iccube.mdx.parser.ast.expression.drillthrough.MdxDrillthroughReturnExpression;
import rallemex.iccube.olap.compiler.ast.MdxEntityCompiler;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A {@link OlapDrillthroughReturn} is a DRILLTHROUGH RETURN
 * <p>
 * Each DRILLTHROUGH RETURN is built on a {@link MdxDrillthroughReturnExpression}
 */
public abstract class OlapDrillthroughReturn
{
    protected final MdxDrillthroughReturnExpression returnExpression;

    public OlapDrillthroughReturn(final MdxDrillthroughReturnExpression returnExpression)
    {
        this.returnExpression = returnExpression;
    }

    protected OlapErrorLocation getLocationRange()
    {
        // The error location is rebuilt from the expression on each call and is not cached.
        return MdxEntityCompiler.createRange(returnExpression);
    }
    protected @Nullable String getUserDefinedColumnName()
    {
        return returnExpression.getUserDefinedName();
    }

    public abstract void setup(final OlapEvaluationContext context);
    public abstract List<OlapDrillthroughReturnProcessor> createProcessors(final OlapNameContext nameContext);
    public String getStatement()
    {
        String mdx = returnExpression.asMdx();
        return mdx;
    }
}
