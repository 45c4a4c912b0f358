/*
 * Common base for create statements. It stores the create keyword token and reports it as the
 * first token, leaving each subclass to supply the last token and the children.
 */
package rallemex.iccube.mdx.parser.ast.expression.create;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.statement.MdxStatementExpression;

public abstract class MdxCreateStatementExpression extends MdxStatementExpression {
    private final CdMdxToken createToken;

    public MdxCreateStatementExpression(CdMdxToken createToken) {
        this.createToken = createToken;
    }

    @Override
    public CdMdxToken getFirstToken() {
        return createToken;
    }
}
