package rallemex.iccube.mdx.parser.ast.expression.scase;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Simple CASE: CASE input WHEN value THEN result ... [ELSE result] END.
 */
public class MdxSimpleCaseExpression extends MdxCaseExpression {

    private final MdxExpression input;

    /**
     * The input is kept apart from the pairs and is added only in getChildren.
     */
    public MdxSimpleCaseExpression(CdMdxToken caseToken, CdMdxToken endToken, MdxExpression input, List<WhenThen> whenThens, @Nullable MdxExpression elseResult) {
        super(caseToken, endToken, whenThens, elseResult);
        this.input = input;
    }

    /**
     * The input comes first, as in the source.
     */
    @Override
    public List<MdxExpression> getChildren() {
        List<MdxExpression> children = super.getChildren();
        // The input goes at index 0: input, when1, then1, ..., else.
        children.add(0, input);
        return children;
    }

    public MdxExpression getInput() {
        return input;
    }
}
