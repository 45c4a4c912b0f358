/*
 * Token of kind PREPROCESSOR whose name drops the first character of the lexeme. isProp compares
 * that name with "prop" while ignoring case.
 */
package rallemex.common.mdx.scanner.token;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.CdMdxTokenKind;
import rallemex.common.mdx.scanner.CdMdxTokenLocation;

public class CdMdxPreProcessorToken extends CdMdxToken {
	private final String name;

	public CdMdxPreProcessorToken(final CdMdxTokenLocation where, final String lexeme) {
		super(where, CdMdxTokenKind.PREPROCESSOR, lexeme);

		// Throws StringIndexOutOfBoundsException for an empty lexeme.
		this.name = lexeme.substring(1);
	}

	public String getName() {
		return name;
	}

	public boolean isProp() {
		return "prop".equalsIgnoreCase(name);
	}
}
