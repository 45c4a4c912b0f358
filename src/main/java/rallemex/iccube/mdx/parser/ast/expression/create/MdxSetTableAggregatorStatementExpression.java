/*
 * Pairs a measure identifier with a name held in a string token. Although it extends the create
 * base, its span runs from the create token to that name token rather than to the measure.
 */
package rallemex.iccube.mdx.parser.ast.expression.create;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.token.CdMdxStringToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;

import java.util.ArrayList;
import java.util.List;

public class MdxSetTableAggregatorStatementExpression extends MdxCreateStatementExpression {
    private final MdxIdentifierExpression measureId;
    private final CdMdxStringToken nameTK;
    /**
     * Holds the token's string value, taken once in the constructor so that getName does not need
     * the token.
     */
    private final String name;

    public MdxSetTableAggregatorStatementExpression(CdMdxToken createToken, MdxIdentifierExpression measureId, CdMdxStringToken name) {
        super(createToken);

        this.measureId = measureId;
        this.nameTK = name;
        // The token is kept separately from its value because doGetLastToken needs it to mark the
        // end of the span.
        this.name = name.getValue();
    }

    @Override
    protected CdMdxToken doGetLastToken() {
        return nameTK;
    }

    @Override
    public List<MdxExpression> getChildren() {
        List<MdxExpression> children = new ArrayList<>();

        // Only the measure identifier becomes a child, because the name is a token and not an
        // expression.
        children.add(measureId);

        return children;
    }

    public MdxIdentifierExpression getMeasureId() {
        return measureId;
    }

    public String getName() {
        return name;
    }
}
