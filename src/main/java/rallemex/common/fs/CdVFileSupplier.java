package rallemex.common.fs;

import java.io.IOException;

/**
 * Supplies a value, typically a stream to read, that may fail with an IOException.
 */
@FunctionalInterface
public interface CdVFileSupplier<T> {

  /**
   * Called lazily, so uploadZip opens the stream inside its try-with-resources.
   */
  T get() throws IOException;
}
