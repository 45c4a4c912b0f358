/*
 * Describes a snapshot by path and name, optionally with the factory file it belongs to. The
 * two-argument constructor leaves the factory null, so callers of getFactory must handle null.
 * toString returns the path rather than the name.
 */
package rallemex.iccube.olap.component.schemas;

import java.io.File;

import org.jetbrains.annotations.Nullable;

public class OlapSnapshotFile {
    @Nullable
    private final File   factory;
    private final String path;
    private final String name;

    public OlapSnapshotFile(String path, String name) {
        this(null, path, name);
    }

    public OlapSnapshotFile(@Nullable File factory, String path, String name) {
        this.factory = factory;
        this.path = path;
        this.name = name;
    }

    @Nullable
    public File getFactory() {
        return factory;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return path;
    }
}
