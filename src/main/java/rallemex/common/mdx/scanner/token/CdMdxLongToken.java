/*
 * Numeric token of kind LONG. The caller supplies the parsed value alongside the lexeme, and this
 * class does no parsing.
 */
package rallemex.common.mdx.scanner.token;

import rallemex.common.mdx.scanner.CdMdxTokenKind;
import rallemex.common.mdx.scanner.CdMdxTokenLocation;

public class CdMdxLongToken extends CdMdxNumberToken {
	private final long value;

	public CdMdxLongToken(final CdMdxTokenLocation where, final String lexeme, final long value) {
		super(where, CdMdxTokenKind.LONG, lexeme);

		this.value = value;
	}

	public long getValue() {
		return value;
	}

}
