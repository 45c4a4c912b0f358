/*
 * Carries an IOException through code that only allows unchecked exceptions, and getActual returns
 * the original for rethrowing.
 */
package rallemex.common.fs;

import java.io.IOException;

public class CdVFileSystemTunneledIOExceptionR extends RuntimeException {

  private final IOException actual;

  public CdVFileSystemTunneledIOExceptionR(IOException actual) {
    super(actual);
    this.actual = actual;
  }

  public IOException getActual() {
    return actual;
  }
}
