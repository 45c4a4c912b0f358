/*
 * Token of kind ANNOTATION whose name is the lexeme with its first three characters removed, and
 * which can report whether that name is "prop".
 */
package rallemex.common.mdx.scanner.token;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.CdMdxTokenKind;
import rallemex.common.mdx.scanner.CdMdxTokenLocation;

public class CdMdxAnnotationToken extends CdMdxToken {
	private final String name;

	/**
	 * The substring call throws StringIndexOutOfBoundsException for a lexeme shorter than three
	 * characters.
	 */
	public CdMdxAnnotationToken(final CdMdxTokenLocation where, final String lexeme) {
		super(where, CdMdxTokenKind.ANNOTATION, lexeme);

		this.name = lexeme.substring(3);
	}

	public String getName() {
		return name;
	}

	/**
	 * Compares while ignoring case, so "PROP" and "Prop" both match.
	 */
	public boolean isProp() {
		return "prop".equalsIgnoreCase(name);
	}
}
