/*
 * Token of kind DELIMITED_IDENTIFIER whose identifier is produced by CdMdxUtils.unescapeD from the
 * raw lexeme, while the lexeme itself keeps the source text unchanged.
 */
package rallemex.common.mdx.scanner.token;

import rallemex.common.mdx.CdMdxUtils;
import rallemex.common.mdx.scanner.CdMdxTokenKind;
import rallemex.common.mdx.scanner.CdMdxTokenLocation;

public class CdMdxDelimitedIdentifierToken extends CdMdxIdentifierToken {
	public CdMdxDelimitedIdentifierToken(final CdMdxTokenLocation where,
	                                     final String lexeme) {
		super(where, CdMdxTokenKind.DELIMITED_IDENTIFIER, lexeme, CdMdxUtils.unescapeD(lexeme));
	}

	@Override
	public boolean isDelimited() {
		return true;
	}
}
