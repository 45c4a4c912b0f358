/*
 * Base for identifier tokens that keeps the resolved identifier apart from the raw lexeme.
 * Subclasses decide how the identifier is derived and whether they are delimited.
 */
package rallemex.common.mdx.scanner.token;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.CdMdxTokenKind;
import rallemex.common.mdx.scanner.CdMdxTokenLocation;

public abstract class CdMdxIdentifierToken extends CdMdxToken {
	private final String identifier;

	public CdMdxIdentifierToken(final CdMdxTokenLocation where,
	                            final CdMdxTokenKind kind,
	                            final String lexeme,
	                            final String identifier) {
		super(where, kind, lexeme);

		this.identifier = identifier;
	}

	public String getIdentifier() {
		return identifier;
	}

	public abstract boolean isDelimited();

	/**
	 * Defaults to false; among the identifier tokens here only the ampersand-delimited subclass
	 * overrides it to return true.
	 */
	public boolean isKey() {
		return false;
	}
}
