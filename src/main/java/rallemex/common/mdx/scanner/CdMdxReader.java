/*
 * Reads a character sequence one char at a time from a cursor that can step back.
 */
package rallemex.common.mdx.scanner;

public class CdMdxReader {

  private final CharSequence cs;

  private int next = 0;

  public CdMdxReader(CharSequence cs) {
    this.cs = cs;
  }

  /**
   * Returns -1 at the end without moving the cursor.
   */
  int read() {
    if (next >= cs.length()) {
      return -1;
    } else {
      return cs.charAt(next++);
    }
  }

  /**
   * The argument is ignored; only the cursor moves back one, and stepping back before the start
   * throws.
   */
  void unread(int cc) {
    if (next == 0) {
      throw new RuntimeException("Pushback buffer overflow");
    }
    next--;
  }

  void close() {}
}
