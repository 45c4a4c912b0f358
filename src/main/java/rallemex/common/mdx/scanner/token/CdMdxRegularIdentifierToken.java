/*
 * Token of kind REGULAR_IDENTIFIER that passes its lexeme unchanged as the identifier, with no
 * unescaping, and reports itself as not delimited.
 */
package rallemex.common.mdx.scanner.token;

import rallemex.common.mdx.scanner.CdMdxTokenKind;
import rallemex.common.mdx.scanner.CdMdxTokenLocation;

public class CdMdxRegularIdentifierToken extends CdMdxIdentifierToken {
	public CdMdxRegularIdentifierToken(final CdMdxTokenLocation where,
	                                   final String lexeme) {
		super(where, CdMdxTokenKind.REGULAR_IDENTIFIER, lexeme, lexeme);
	}

	@Override
	public boolean isDelimited() {
		return false;
	}
}
