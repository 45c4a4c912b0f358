/*
 * Holds the fixed details of one schema factory file: its revision, name, optional group and
 * description, and startup flag. It also keeps two volatile slots that are filled after
 * construction, a cached modification time and the definition content. Callers can read the file's
 * timestamp live or take the cached value.
 */
package rallemex.iccube.olap.component.schemas;

import java.io.File;

import org.jetbrains.annotations.Nullable;

public class OlapSchemaFactoryInfo {
    private final File    file;
    private final int     revNumber;
    private final String  name;
    @Nullable
    private final String  group;
    @Nullable
    private final String  description;
    private final boolean loadOnStartup;

    @Nullable
    private volatile String defContent;
    /**
     * Starts at -1, which lastModifiedCache treats as unset. It is volatile so that a refresh on
     * one thread is seen by readers on other threads.
     */
    private volatile long   lastModified;

    public OlapSchemaFactoryInfo(File file, int revNumber, String name, @Nullable String group, @Nullable String description, boolean loadOnStartup) {
        this.file = file;
        this.revNumber = revNumber;
        this.name = name;
        this.group = group;
        this.description = description;
        this.loadOnStartup = loadOnStartup;

        defContent = null;
        lastModified = -1;
    }

    public File getFile() {
        return file;
    }

    public int getRevNumber() {
        return revNumber;
    }

    public String getName() {
        return name;
    }

    @Nullable
    public String getGroup() {
        return group;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    public boolean isLoadOnStartup() {
        return loadOnStartup;
    }

    /**
     * Reads the file system on every call, unlike lastModifiedCache.
     */
    public long lastModified() {
        return file.lastModified();
    }

    /**
     * If the file is missing, File.lastModified returns 0. That 0 is cached and is not treated as
     * unset, so lastModifiedCache keeps returning 0 until the next refresh.
     */
    public void refreshLastModifiedCache() {
        lastModified = file.lastModified();
    }

    public long lastModifiedCache() {
        // -1 : cache not refreshed yet, read from the file
        return (lastModified != -1) ? lastModified : file.lastModified();
    }

    @Override
    public String toString() {
        return name;
    }

    public void setContentDef(String defContent) {
        this.defContent = defContent;
    }

    @Nullable
    public String getDefContent() {
        return defContent;
    }
}
