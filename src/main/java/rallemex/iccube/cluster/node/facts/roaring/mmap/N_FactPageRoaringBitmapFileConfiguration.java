/*
 * Names the directory that holds file-backed fact containers and the data file used for each
 * hierarchy inside it.
 */
package rallemex.iccube.cluster.node.facts.roaring.mmap;

import java.io.File;

public class N_FactPageRoaringBitmapFileConfiguration {
    private final File container;

    public N_FactPageRoaringBitmapFileConfiguration(File container) {
        this.container = container;
    }

    public File getContainer() {
        return container;
    }

    /**
     * Example: hierarchy 3 gives <container>/H_iContainers_3.icc-data, with the child name
     * resolved under the directory.
     */
    public String getFilePath(int hierarchyIdx) {
        return new File(container, "/H_iContainers_" + hierarchyIdx + ".icc-data").getAbsolutePath();
    }

    public String toStringForLogs() {
        return "[path:" + container.getAbsolutePath() + "]";
    }
}
