/*
 * Token of kind PARAMETER whose name is the lexeme without its first character. An empty lexeme
 * makes substring throw.
 */
package rallemex.common.mdx.scanner.token;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.CdMdxTokenKind;
import rallemex.common.mdx.scanner.CdMdxTokenLocation;

public class CdMdxParameterToken extends CdMdxToken {
	private final String name;

	public CdMdxParameterToken(final CdMdxTokenLocation where, final String lexeme) {
		super(where, CdMdxTokenKind.PARAMETER, lexeme);

		this.name = lexeme.substring(1);
	}

	public String getName() {
		return name;
	}
}
