package rallemex.common.mdx.scanner;

/**
 * Immutable token: its kind, its lexeme text and where it starts; position queries pass through to
 * the location.
 */
public class CdMdxToken {

  private final CdMdxTokenKind kind;
  private final CdMdxTokenLocation location;
  private final String lexeme;

  /**
   * Constructor.
   *
   * @param location location
   * @param kind kind.
   * @param lexeme the text of the token
   */
  public CdMdxToken(CdMdxTokenLocation location, CdMdxTokenKind kind, String lexeme) {
    this.kind = kind;
    this.location = location;
    this.lexeme = lexeme;
  }

  public CdMdxTokenKind getKind() {
    return kind;
  }

  public String getMdx() {
    return location.mdx();
  }

  public String getMdxHash() {
    return location.mdxHash();
  }

  public int getLineNumber() {
    return location.lineNumber();
  }

  public int getStartOffset() {
    return location.offset();
  }

  public int getEndOffset() {
    // Exclusive end: offset 10 with lexeme "SELECT" gives 16.
    return location.offset() + getLexeme().length();
  }

  public CdMdxTokenLocation getLocation() {
    return location;
  }

  public String getLexeme() {
    return lexeme;
  }

  @Override
  public String toString() {
    return lexeme;
  }

  /**
   * True for comments, white spaces and end of line, the INVISIBLE kinds.
   */
  public boolean isInvisible() {
    return CdMdxTokenKind.isInvisible(kind);
  }
}
