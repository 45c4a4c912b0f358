/*
 * Common abstract parent of the LONG and DOUBLE number tokens. It adds no state or behaviour
 * beyond passing location, kind and lexeme on to CdMdxToken.
 */
package rallemex.common.mdx.scanner.token;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.CdMdxTokenKind;
import rallemex.common.mdx.scanner.CdMdxTokenLocation;

public abstract class CdMdxNumberToken extends CdMdxToken {
	public CdMdxNumberToken(final CdMdxTokenLocation location,
	                        final CdMdxTokenKind kind,
	                        final String lexeme) {
		super(location, kind, lexeme);
	}
}
