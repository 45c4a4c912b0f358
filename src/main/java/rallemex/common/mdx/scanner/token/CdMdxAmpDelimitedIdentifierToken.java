/*
 * Base for ampersand-delimited identifier tokens. Every such token has kind
 * AMP_DELIMITED_IDENTIFIER, reports itself as delimited and as a key, and gets its identifier by
 * unescaping its lexeme with CdMdxUtils.unescapeD.
 */
package rallemex.common.mdx.scanner.token;

import rallemex.common.mdx.CdMdxUtils;
import rallemex.common.mdx.scanner.CdMdxTokenKind;
import rallemex.common.mdx.scanner.CdMdxTokenLocation;

public abstract class CdMdxAmpDelimitedIdentifierToken extends CdMdxIdentifierToken {
	public CdMdxAmpDelimitedIdentifierToken(final CdMdxTokenLocation where,
	                                        final String lexeme) {
		super(where, CdMdxTokenKind.AMP_DELIMITED_IDENTIFIER, lexeme, extractIdentifier(lexeme));
	}

	/**
	 * Shared with the composite subclass, which applies it to each part separately.
	 */
	protected static String extractIdentifier(final String lexeme) {
		return CdMdxUtils.unescapeD(lexeme);
	}

	@Override
	public boolean isDelimited() {
		return true;
	}

	/**
	 * Overrides the base default of false, so only ampersand-delimited identifiers count as keys
	 * among the identifier tokens.
	 */
	@Override
	public boolean isKey() {
		return true;
	}

	public abstract boolean isComposite();
}
