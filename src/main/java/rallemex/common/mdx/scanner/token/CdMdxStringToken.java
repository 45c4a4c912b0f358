/*
 * Token of kind STRING. It holds a value supplied by the caller next to the raw lexeme, and
 * reports whether the lexeme opens with a single quote.
 */
package rallemex.common.mdx.scanner.token;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.CdMdxTokenKind;
import rallemex.common.mdx.scanner.CdMdxTokenLocation;

public class CdMdxStringToken extends CdMdxToken {
	private final String value;

	public CdMdxStringToken(final CdMdxTokenLocation where, final String lexeme, final String value) {
		super(where, CdMdxTokenKind.STRING, lexeme);

		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Looks only at the first character of the raw lexeme, for example true for "'abc'" and false
	 * for "\"abc\"".
	 */
	public boolean isSingleQuoted() {
		return getLexeme().startsWith("'");
	}
}
