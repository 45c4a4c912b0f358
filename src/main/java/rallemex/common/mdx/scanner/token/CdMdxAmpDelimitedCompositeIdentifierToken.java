/*
 * Token for several ampersand-delimited identifier parts scanned as one token. The raw lexemes are
 * joined to form the token's lexeme, and each part is unescaped separately and kept by index.
 */
package rallemex.common.mdx.scanner.token;

import rallemex.common.mdx.scanner.CdMdxTokenLocation;

import java.util.List;

public class CdMdxAmpDelimitedCompositeIdentifierToken extends CdMdxAmpDelimitedIdentifierToken {
	private final String[] identifiers;

	/**
	 * The superclass receives the concatenated lexeme, for example "ab" from the lexemes "a" and
	 * "b". The per-part identifiers are then filled in the order of the list.
	 */
	public CdMdxAmpDelimitedCompositeIdentifierToken(final CdMdxTokenLocation where,
	                                                 final List<String> lexemes) {
		super(where, mergeLexemes(lexemes));

		identifiers = new String[lexemes.size()];

		for (int idx = 0; idx < lexemes.size(); idx++) {
			identifiers[idx] = extractIdentifier(lexemes.get(idx));
		}
	}

	private static String mergeLexemes(final List<String> lexemes) {
		final StringBuilder sb = new StringBuilder();

		for (final String lexeme : lexemes) {
			sb.append(lexeme);
		}

		return sb.toString();
	}

	@Override
	public boolean isComposite() {
		return true;
	}

	/**
	 * Returns a fixed placeholder, not a real name; callers must use getIdentifier(idx) or
	 * getIdentifiers for the individual parts.
	 */
	@Override
	public String getIdentifier() {
		return "composite:not-available";
	}

	public String getIdentifier(final int idx) {
		return identifiers[idx];
	}

	/**
	 * Returns the internal array itself, so writes by a caller change this token's parts.
	 */
	public String[] getIdentifiers() {
		return identifiers;
	}
}
