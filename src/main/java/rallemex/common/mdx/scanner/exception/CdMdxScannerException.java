/*
 * Exception raised by the MDX scanner that records the token kind being scanned, which may be
 * null, and the offset at which scanning stopped. The list of tokens can be attached after
 * construction.
 */
package rallemex.common.mdx.scanner.exception;

import rallemex.common.mdx.error.CdMdxError;
import rallemex.common.mdx.error.CdMdxException;
import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.CdMdxTokenKind;
import rallemex.common.mdx.scanner.CdMdxTokenLocationRange;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class CdMdxScannerException extends CdMdxException {
	private static final long serialVersionUID = 5120315766802031837L;

	@Nullable
	private final CdMdxTokenKind tokenKind;

	private final int offset;

	private List<CdMdxToken> tokens;

	public CdMdxScannerException(@Nullable final CdMdxTokenKind tokenKind, final int offset, final CdMdxError error) {
		super(error);

		this.tokenKind = tokenKind;
		this.offset = offset;
	}

	/**
	 * Narrows the inherited location by casting, so it throws ClassCastException if the error's
	 * location is any other CdMdxErrorLocation subtype.
	 */
	@Override
	public CdMdxTokenLocationRange getLocation() {
		return (CdMdxTokenLocationRange) super.getLocation();
	}

	@Nullable
	public CdMdxTokenKind getTokenKind() {
		return tokenKind;
	}

	public int getOffset() {
		return offset;
	}

	/**
	 * Tokens stay null until attachTokens is called, and callers get an empty list in that case
	 * instead of null.
	 */
	public List<CdMdxToken> getTokens() {
		return tokens == null ? Collections.emptyList() : tokens;
	}

	/**
	 * Stores the caller's list reference as given, with no copy made.
	 */
	public void attachTokens(List<CdMdxToken> tokens) {
		this.tokens = tokens;
	}
}
