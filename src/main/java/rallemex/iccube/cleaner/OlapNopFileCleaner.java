/*
 * No-op cleaner: a single shared instance whose shutdownNow and register do nothing, so registered
 * files are simply left in place.
 */
package rallemex.iccube.cleaner;

import java.io.File;

public class OlapNopFileCleaner implements OlapFileCleaner {
    public static final OlapFileCleaner INSTANCE = new OlapNopFileCleaner();

    private OlapNopFileCleaner() {
    }

    @Override
    public void shutdownNow() {
    }

    @Override
    public void register(File file) {
    }
}
