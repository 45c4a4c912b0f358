/*
 * Chooses whether zip entry names start with the source directory's own name (withRoot) or beneath
 * it (withoutRoot).
 */
package rallemex.common.fs;

public class CdZipOptions {

  public final boolean noRoot;

  private CdZipOptions(boolean noRoot) {
    this.noRoot = noRoot;
  }

  public static CdZipOptions withRoot() {
    return new CdZipOptions(false);
  }

  public static CdZipOptions withoutRoot() {
    return new CdZipOptions(true);
  }
}
