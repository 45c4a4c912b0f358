/*
 * Drop statement that names no identifiers, so the parent receives an empty list and the end token
 * is passed in directly.
 */
package rallemex.iccube.mdx.parser.ast.expression.drop;

import rallemex.common.mdx.scanner.CdMdxToken;

import java.util.Collections;

public class MdxDropAllStatementExpression extends MdxDropStatementExpression {
    private final CdMdxToken lastToken;

    public MdxDropAllStatementExpression(CdMdxToken dropToken, CdMdxToken lastToken) {
        super(dropToken, Collections.emptyList());
        this.lastToken = lastToken;
    }

    /**
     * Overrides the base lookup, which reads the last identifier and cannot work on an empty list.
     */
    @Override
    protected CdMdxToken doGetLastToken() {
        return lastToken;
    }
}
