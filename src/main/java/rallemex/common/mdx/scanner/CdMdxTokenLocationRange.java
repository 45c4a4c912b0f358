/*
 * Describes where an MDX token sits in its source text as a start and end offset plus a line
 * number, together with the source text and a hash of it. The scanner can move the offsets later
 * through updateLocationRange. Instances sort by start offset, and errors render them as only the
 * line number.
 */
package rallemex.common.mdx.scanner;

import rallemex.common.babylon.CdBabylonService;
import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.mdx.error.CdMdxErrorLocation;

import java.io.Serializable;

public class CdMdxTokenLocationRange extends CdMdxErrorLocation implements Comparable<CdMdxTokenLocationRange>, Serializable {
	private static final long serialVersionUID = -5006906967373531293L;

	private final String mdx;
	private final String mdxHash;
	private       int    from;
	private       int    to;
	private       int    lineNumber;

	public CdMdxTokenLocationRange(final String mdx, final String mdxHash, final int from, final int to,
	                               final int lineNumber) {
		this.mdx = mdx;
		this.mdxHash = mdxHash;

		this.from = from;
		this.to = to;

		this.lineNumber = lineNumber;
	}

	public String mdx() {
		return mdx;
	}

	public String mdxHash() {
		return mdxHash;
	}

	@Override
	public int from() {
		return from;
	}

	public int to() {
		return to;
	}

	@Override
	public int lineNumber() {
		return lineNumber;
	}

	/**
	 * Orders by the start offset alone, so two ranges with the same from compare as 0 even when
	 * their to differs. For example, 5..9 against 5..12 gives 0, and 3..4 against 5..6 gives -1.
	 */
	@Override
	public int compareTo(final CdMdxTokenLocationRange other) {
		if (this.from < other.from) {
			return -1;
		}

		if (this.from == other.from) {
			return 0;
		}

		return 1;
	}

	/**
	 * Changes the offsets in place, which also changes this instance's position under compareTo,
	 * so it should not be called while the instance sits in a sorted collection.
	 */
	@Override
	public void updateLocationRange(final int from, final int to) {
		this.from = from;
		this.to = to;
	}

	/**
	 * Any call to equals or hashCode throws, so instances cannot go into hash-based collections;
	 * compareTo is the only comparison the class supports.
	 */
	@SuppressWarnings("MethodDoesntCallSuperMethod")
	@Override
	public boolean equals(final Object obj) {
		throw new CdProgrammingException();
	}

	@SuppressWarnings("MethodDoesntCallSuperMethod")
	@Override
	public int hashCode() {
		throw new CdProgrammingException();
	}

	/**
	 * Ignores the babylon service and the offsets and reports only the line, for example "line:7".
	 */
	@Override
	public String asString(final CdBabylonService babylon) {
		return "line:" + lineNumber;
	}

}
