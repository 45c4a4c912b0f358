package rallemex.iccube.mdx.parser.ast.expression.perspective;

import rallemex.common.mdx.error.CdMdxErrorCode;
import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.CdMdxTokenKind;
import rallemex.iccube.mdx.parser.exception.MdxParserException;

/**
 * Statement that shows (+) or hides (-) entities, written as an operator expression.
 */
public abstract class MdxPerspectiveVisibilityStatement extends MdxPerspectiveStatement {

    /**
     * True for the PLUS operator (visible), false for MINUS (hidden); any other operator is refused
     * at the given token.
     */
    public static boolean getVisibility(CdMdxToken token, CdMdxTokenKind operatorKind) throws MdxParserException {
        // Tokens are compared by kind, so the operator's spelling in the source does not matter.
        if (CdMdxTokenKind.PLUS == operatorKind) {
            return true;
        }
        if (CdMdxTokenKind.MINUS == operatorKind) {
            return false;
        }
        // The error reports the operator kind at the token position.
        throw new MdxParserException(token, CdMdxErrorCode.PARSE_UNEXPECTED_PERSPECTIVE_OPERATOR, operatorKind);
    }
}
