/*
 * Immutable token position: source text, its hash, character offset and line number. Ordering,
 * equality, hashing and toString use the offset alone. So two locations with the same offset are
 * equal even when their text or line differs.
 */
package rallemex.common.mdx.scanner;

import java.io.Serializable;

public class CdMdxTokenLocation implements Comparable<CdMdxTokenLocation>, Serializable {

  /**
   * The serial version UID for serializable classes.
   */
  private static final long serialVersionUID = -5006906967373531293L;

  private final String mdx;
  private final String mdxHash;
  private final int offset;
  private final int lineNumber;

  public CdMdxTokenLocation(String mdx, String mdxHash, int offset, int lineNumber) {
    this.mdx = mdx;
    this.mdxHash = mdxHash;
    this.offset = offset;
    this.lineNumber = lineNumber;
  }

  public String mdx() {
    return this.mdx;
  }

  public String mdxHash() {
    return this.mdxHash;
  }

  public int offset() {
    return this.offset;
  }

  public int lineNumber() {
    return this.lineNumber;
  }

  @Override
  public int compareTo(CdMdxTokenLocation other) {

    int thisOffset = this.offset;
    int otherOffset = other.offset;

    // Three-way result by offset: 5 against 9 gives -1, 9 against 5 gives 1, equal offsets give 0.
    return thisOffset < otherOffset ? -1 : thisOffset == otherOffset ? 0 : 1;
  }

  @Override
  public boolean equals(Object o) {

    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    CdMdxTokenLocation that = (CdMdxTokenLocation) o;
    // mdx, mdxHash and lineNumber take no part, which keeps equals consistent with compareTo.
    return offset == that.offset;
  }

  @Override
  public int hashCode() {
    // Hashing on the offset alone matches equals.
    return offset;
  }

  @Override
  public String toString() {
    return "offset:" + this.offset;
  }
}
