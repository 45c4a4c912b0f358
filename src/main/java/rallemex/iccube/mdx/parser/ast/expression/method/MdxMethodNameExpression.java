/*
 * Represents a method name made of one or more tokens, keeping the tokens for source positions and
 * caching their joined text as the name.
 */
package rallemex.iccube.mdx.parser.ast.expression.method;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;

import java.util.Collections;
import java.util.List;

public class MdxMethodNameExpression extends MdxExpression {

    private final List<CdMdxToken> tokens;
    private final String name;

    public MdxMethodNameExpression(List<CdMdxToken> tokens) {
        this.tokens = tokens;

        // Lexemes are concatenated with no separator, so tokens with lexemes a and b give the name
        // ab; the text is fixed at construction.
        StringBuilder sb = new StringBuilder();
        for (CdMdxToken token : tokens) {
            sb.append(token.getLexeme());
        }
        this.name = sb.toString();
    }

    @Override
    public List<MdxExpression> getChildren() {
        return Collections.emptyList();
    }

    @Override
    public CdMdxToken getFirstToken() {
        // Both span methods assume at least one token; with an empty list, get throws
        // IndexOutOfBoundsException.
        return tokens.get(0);
    }

    @Override
    protected CdMdxToken doGetLastToken() {
        return tokens.get(tokens.size() - 1);
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return getName();
    }
}
