/*
 * Syntax node for a drillthrough statement: the leading keyword token, an optional long-literal
 * row limit, the wrapped select statement and a list of return columns. The span starts at the
 * keyword and ends at the last return column, or at the select when there is none. Both the
 * children and the measure extraction go through the select.
 */
package rallemex.iccube.mdx.parser.ast.expression.drillthrough;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.expression.literal.MdxLongLiteralExpression;
import rallemex.iccube.mdx.parser.ast.statement.MdxStatementExpression;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class MdxDrillthroughStatementExpression extends MdxStatementExpression {
    private final CdMdxToken drillthroughToken;
    /**
     * Null when no row limit was given; it is then left out of the children.
     */
    @Nullable
    private final MdxLongLiteralExpression maxRows;
    private final MdxStatementExpression select;
    private final List<MdxDrillthroughReturnExpression> returnStatements;

    public MdxDrillthroughStatementExpression(CdMdxToken drillthroughToken, @Nullable MdxLongLiteralExpression maxRows, MdxStatementExpression select, List<MdxDrillthroughReturnExpression> returnStatements) {
        this.drillthroughToken = drillthroughToken;
        this.maxRows = maxRows;
        this.select = select;
        this.returnStatements = returnStatements;
    }

    @Override
    public CdMdxToken getFirstToken() {
        return drillthroughToken;
    }

    @Override
    protected CdMdxToken doGetLastToken() {
        // The node ends at the last return column if any, otherwise at the select.
        if (!returnStatements.isEmpty()) {
            return returnStatements.get(returnStatements.size() - 1).getLastToken();
        }
        return select.getLastToken();
    }

    @Override
    public List<MdxExpression> getChildren() {
        List<MdxExpression> children = new ArrayList<>();
        if (maxRows != null) {
            children.add(maxRows);
        }
        // The select's own children are spliced in rather than the select node itself, after the
        // row limit if any. The return columns are not added as children.
        children.addAll(select.getChildren());
        return children;
    }

    @Nullable
    public MdxLongLiteralExpression getMaxRows() {
        return maxRows;
    }

    public MdxStatementExpression getSelect() {
        return select;
    }

    public List<MdxDrillthroughReturnExpression> getReturnStatements() {
        return returnStatements;
    }

    /**
     * Delegates to the select, so the result, including a null, is whatever the select reports.
     */
    @Nullable
    @Override
    public List<String> extractMeasures() {
        return select.extractMeasures();
    }

    @Override
    public String toString() {
        return "DRILLTHROUGH ...";
    }
}
