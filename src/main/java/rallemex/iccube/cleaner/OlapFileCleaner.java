/*
 * Contract for a component that accepts files or directories to delete later and can be stopped.
 */
package rallemex.iccube.cleaner;

import java.io.File;

public interface OlapFileCleaner {
    void shutdownNow();
    void register(File file);
}
