/*
 * Immutable description of a revision directory: its path relative to the repository, its
 * directory name, and optional info text from a resolver.
 */
package rallemex.common.fs.revision;

import org.jetbrains.annotations.Nullable;

public class CdVFileRevFolder {

    private final String relPath;
    private final String name;
    @Nullable
    private final String info;

    public CdVFileRevFolder(String relPath, String name, @Nullable String info) {
        this.relPath = relPath;
        this.name = name;
        this.info = info;
    }

    public String getRelPath() {
        return this.relPath;
    }

    public String getName() {
        return this.name;
    }

    @Nullable
    public String getInfo() {
        return this.info;
    }
}
