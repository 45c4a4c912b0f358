/*
 * Ampersand-delimited identifier made of a single lexeme, with the identifier unescaped from that
 * whole lexeme by the superclass.
 */
package rallemex.common.mdx.scanner.token;

import rallemex.common.mdx.scanner.CdMdxTokenLocation;

public class CdMdxAmpDelimitedSingleIdentifierToken extends CdMdxAmpDelimitedIdentifierToken {
	public CdMdxAmpDelimitedSingleIdentifierToken(final CdMdxTokenLocation where,
	                                              final String lexeme) {
		super(where, lexeme);
	}

	@Override
	public boolean isComposite() {
		return false;
	}
}
