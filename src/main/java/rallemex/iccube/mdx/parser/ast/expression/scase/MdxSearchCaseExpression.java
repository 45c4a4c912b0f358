/*
 * Searched CASE adds no state of its own: span and children come from MdxCaseExpression, and the
 * type alone sets it apart from the simple form with an input.
 */
package rallemex.iccube.mdx.parser.ast.expression.scase;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Searched CASE: CASE WHEN condition THEN result ... [ELSE result] END.
 */
public class MdxSearchCaseExpression extends MdxCaseExpression {

    public MdxSearchCaseExpression(CdMdxToken caseToken, CdMdxToken endToken, List<WhenThen> whenThens, @Nullable MdxExpression elseResult) {
        super(caseToken, endToken, whenThens, elseResult);
    }
}
