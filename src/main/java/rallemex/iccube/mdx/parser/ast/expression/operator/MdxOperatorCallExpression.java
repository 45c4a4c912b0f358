/*
 * Base for operator nodes, keeping the operator token and an optional second token for two-word
 * operators; getKind and toString are derived from them.
 */
package rallemex.iccube.mdx.parser.ast.expression.operator;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.CdMdxTokenKind;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;

import org.jetbrains.annotations.Nullable;

public abstract class MdxOperatorCallExpression extends MdxExpression {

    protected final CdMdxToken token1;
    @Nullable
    protected final CdMdxToken token2;

    protected MdxOperatorCallExpression(CdMdxToken operator) {
        this(operator, null);
    }

    protected MdxOperatorCallExpression(CdMdxToken token1, CdMdxToken token2) {
        this.token1 = token1;
        this.token2 = token2;
        // A second token is rejected with CdProgrammingException when the first is not IS and the
        // second is not NOT.
        if (this.token2 != null && this.token1.getKind() != CdMdxTokenKind.IS && this.token2.getKind() != CdMdxTokenKind.NOT) {
            throw new CdProgrammingException();
        }
    }

    public CdMdxTokenKind getKind() {
        // Any second token turns the kind into IS_NOT, regardless of token1's own kind.
        if (token2 != null) {
            return CdMdxTokenKind.IS_NOT;
        }
        return token1.getKind();
    }

    @Override
    public String toString() {
        return token1.getKind().name() + (token2 == null ? "" : " " + token2.getKind().name());
    }
}
