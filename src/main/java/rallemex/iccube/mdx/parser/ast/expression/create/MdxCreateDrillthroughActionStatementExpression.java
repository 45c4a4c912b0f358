/*
 * Represents a statement that creates a drillthrough action: a required name, an optional row
 * limit, a list of return clauses and an optional target identifier. Both the end of its span and
 * its child list follow that clause order, and optional parts that are absent are skipped.
 */
package rallemex.iccube.mdx.parser.ast.expression.create;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.expression.drillthrough.MdxDrillthroughReturnExpression;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.iccube.mdx.parser.ast.expression.literal.MdxLongLiteralExpression;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class MdxCreateDrillthroughActionStatementExpression extends MdxCreateStatementExpression {
    private final MdxIdentifierExpression name;
    /**
     * Null when no row limit was given; getMaxRows and getChildren both check for this.
     */
    @Nullable
    private final MdxLongLiteralExpression maxRows;
    private final List<MdxDrillthroughReturnExpression> returnStatements;
    /**
     * Null when no target was given. When present, it is the last clause and ends the span.
     */
    @Nullable
    private final MdxIdentifierExpression target;

    public MdxCreateDrillthroughActionStatementExpression(CdMdxToken createToken,
                                                          MdxIdentifierExpression name,
                                                          @Nullable MdxLongLiteralExpression maxRows,
                                                          List<MdxDrillthroughReturnExpression> returnStatements,
                                                          @Nullable MdxIdentifierExpression target) {
        super(createToken);

        this.name = name;
        this.maxRows = maxRows;
        this.returnStatements = returnStatements;
        this.target = target;
    }

    @Override
    protected CdMdxToken doGetLastToken() {
        // Picks the last clause that is actually present, checking from the end backwards. For
        // example, with no target but two return clauses, the span ends at the second return
        // clause; with none of the optional parts, it ends at the name.
        if (target != null) {
            return target.getLastToken();
        } else if (!returnStatements.isEmpty()) {
            // The isEmpty check above keeps getLast from being called on an empty list, where it
            // would throw NoSuchElementException.
            return returnStatements.getLast().getLastToken();
        } else if (maxRows != null) {
            return maxRows.getLastToken();
        }

        return name.getLastToken();
    }

    @Override
    public List<MdxExpression> getChildren() {
        List<MdxExpression> children = new ArrayList<>();

        children.add(name);
        // Children follow source order and leave out absent optional parts. The list therefore
        // holds the name, the return clauses, and up to two more entries.
        if (maxRows != null) children.add(maxRows);
        children.addAll(returnStatements);
        if (target != null) children.add(target);

        return children;
    }

    public String getName() {
        // Returns only the last part of the identifier as a string, whereas toString uses the
        // whole identifier.
        return name.getLastPartAsString();
    }

    @Nullable
    public Long getMaxRows() {
        // Yields null when no row limit was given; otherwise it yields the literal's value.
        return maxRows != null ? maxRows.value() : null;
    }

    public List<MdxDrillthroughReturnExpression> getReturnStatements() {
        return returnStatements;
    }

    @Nullable
    public MdxIdentifierExpression getTarget() {
        return target;
    }

    @Override
    public String toString() {
        return name.toString();
    }
}
