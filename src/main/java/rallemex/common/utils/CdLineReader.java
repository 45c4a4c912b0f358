/*
 * Declares a reader that returns lines from a sequence of named files, reports file names, and
 * closes strictly or quietly.
 */
package rallemex.common.utils;

import java.io.IOException;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

public interface CdLineReader {
    @Nullable
    String readLine() throws IOException;

    void close() throws IOException;

    void closeQuietly();

    String getCurrentFileName();

    void forEachFileName(Consumer<String> action);
}
