/*
 * Numeric token of kind DOUBLE. The caller supplies the parsed value alongside the lexeme, and the
 * class never derives it from the lexeme.
 */
package rallemex.common.mdx.scanner.token;

import rallemex.common.mdx.scanner.CdMdxTokenKind;
import rallemex.common.mdx.scanner.CdMdxTokenLocation;

public class CdMdxDoubleToken extends CdMdxNumberToken {
	private final double value;

	public CdMdxDoubleToken(final CdMdxTokenLocation where,
	                        final String lexeme,
	                        final double value) {
		super(where, CdMdxTokenKind.DOUBLE, lexeme);

		this.value = value;
	}

	public double getValue() {
		return value;
	}
}
