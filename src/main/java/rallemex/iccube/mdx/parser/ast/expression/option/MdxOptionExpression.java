/*
 * Models a bare option keyword as a leaf node made of a single token, which is both its first and
 * last token, with no children.
 */
package rallemex.iccube.mdx.parser.ast.expression.option;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;

import java.util.Collections;
import java.util.List;

public class MdxOptionExpression extends MdxExpression {

    private final CdMdxToken option;

    public MdxOptionExpression(CdMdxToken option) {
        this.option = option;
    }

    @Override
    public List<MdxExpression> getChildren() {
        return Collections.emptyList();
    }

    public CdMdxToken getOption() {
        return option;
    }

    @Override
    public CdMdxToken getFirstToken() {
        return option;
    }

    @Override
    protected CdMdxToken doGetLastToken() {
        return option;
    }

    @Override
    public String toString() {
        // String.valueOf prints the text null instead of throwing if the option token is null.
        return String.valueOf(option);
    }
}
