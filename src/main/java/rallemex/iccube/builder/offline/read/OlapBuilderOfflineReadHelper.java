/*
 * Locates the offline snapshot directory for a schema load and builds row readers over the table
 * files inside it. `onBuildStarted` must run first. It resolves the snapshot either as an absolute
 * existing directory or relative to the engine's offline directory, checks that it is a directory,
 * and picks the file layout from whether `version.txt` is present. It also records a snapshot
 * timestamp on the owner. `getPartitionKeys` reads a table's "-partitions" file once and caches
 * its key-to-index map. `createRowReader` then looks up a key's index there and passes the
 * directory, version and index to `OlapBuilderOfflineReadRowReader`, so for a partitioned table
 * the keys must be fetched before readers are created.
 */
package rallemex.iccube.builder.offline.read;

import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.offline.common.OlapBuilderOfflineException;
import rallemex.iccube.builder.offline.common.OlapBuilderOfflineHelper;
import rallemex.iccube.builder.offline.common.OlapBuilderOfflineTablePartitionKey;
import rallemex.iccube.directories.OlapDirectoriesResolved;
import rallemex.iccube.olap.component.command.builtin.IOlapEngineLoadSchemaParams;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.Nullable;

public class OlapBuilderOfflineReadHelper {

    private final OlapBuilderContext owner;
    private final IOlapEngineLoadSchemaParams params;
    /**
     * Maps each table to its partition-key-to-index map. `getPartitionKeys` fills an entry once
     * per table, a second call for the same table throws, and `createRowReader` only reads the
     * map.
     */
    private final Map<IOlapBuilderDataTableDef, Map<IOlapBuilderTablePartitionKey, Integer>> partitionIndices = new HashMap<IOlapBuilderDataTableDef, Map<IOlapBuilderTablePartitionKey, Integer>>();
    /**
     * Stays null until `onBuildStarted` succeeds; `createRowReader` refuses to run while it is
     * null.
     */
    private @Nullable File directory;
    /**
     * Holds -1 for the legacy layout and 1 when `version.txt` marks the newer layout. The row
     * reader branches on exactly this -1 value.
     */
    private int version = -1;

    public OlapBuilderOfflineReadHelper(OlapBuilderContext owner, IOlapEngineLoadSchemaParams params) {
        this.owner = owner;
        this.params = params;
    }

    public void onBuildStarted() {
        OlapEngineRequestContext engineContext = owner.getEngineContext();
        OlapRuntimeContext runtimeContext = engineContext.asRuntimeContext();
        OlapDirectoriesResolved directories = runtimeContext.getDirectoriesResolved();
        File offlineDirectory = directories.getOfflineDirectory();
        String snapshot = params.getOfflineSnapshot();
        // No default snapshot exists, so a load without one is treated as an internal error.
        if (snapshot == null) {
            throw new RuntimeException("internal error : missing snapshot directory");
        }
        // An absolute path naming an existing directory is used as it is. Anything else yields
        // null here and is resolved under the offline directory; for example, "snap" becomes
        // `offlineDirectory/snap`.
        File directoryFileFromAbsSnapshot = fileFromAbsSnapshot(snapshot);
        File directoryFile;
        if (directoryFileFromAbsSnapshot == null) {
            directoryFile = new File(offlineDirectory, snapshot);
        } else {
            directoryFile = directoryFileFromAbsSnapshot;
        }
        // A missing path and an existing non-directory are reported with different error codes.
        // Both failures are logged before the exception is thrown.
        if (!directoryFile.exists()) {
            OlapLoggers.BUILDER.error("[offline] (read) schema data directory does not exist : " + directoryFile.getAbsolutePath());
            throw new OlapBuilderOfflineException(OlapBuilderErrorCode.OFFLINE_READ_MISSING_SCHEMA_ZIP_FILE, directoryFile.getAbsolutePath());
        }
        if (!directoryFile.isDirectory()) {
            OlapLoggers.BUILDER.error("[offline] (read) schema data file is not a directory : " + directoryFile.getAbsolutePath());
            throw new OlapBuilderOfflineException(OlapBuilderErrorCode.OFFLINE_READ_SCHEMA_ZIP_FILE_NOT_DIRECTORY, directoryFile.getAbsolutePath());
        }

        if (OlapLoggers.BUILDER.isInfoEnabled()) OlapLoggers.BUILDER.info("[offline] (read) schema data file : " + directoryFile.getAbsolutePath());

        this.directory = directoryFile;
        File versionFile = new File(this.directory, "version.txt");
        // Only the file's existence matters; its contents are never read.
        if (versionFile.exists()) {
            this.version = 1;
        } else {
            this.version = -1;
        }

        // When `getNameMillis` returns -1 for the directory name, the directory's last-modified
        // time becomes the snapshot timestamp instead.
        long millis = OlapBuilderOfflineHelper.getNameMillis(directoryFile.getName());
        if (millis == -1){
            owner.setOfflineSnapshotTimestamp(this.directory.lastModified());
        } else {
            owner.setOfflineSnapshotTimestamp(millis);
        }
    }

    /**
     * Returns null for a relative path, a missing path, a non-directory or any `RuntimeException`
     * thrown while checking. Each of these cases sends the caller to the offline-directory
     * fallback.
     */
    private @Nullable File fileFromAbsSnapshot(String snapshot) {
        try {
            File directory = new File(snapshot);
            if (!directory.isAbsolute()) return null;
            if (!directory.exists()) return null;
            if (directory.isDirectory()) return directory;
            return null;
        } catch (RuntimeException ignored) {
            // ignore
        }
        return null;
    }

    public IOlapBuilderTableRowReader createRowReader(IOlapBuilderDataTableDef table, @Nullable IOlapBuilderTablePartitionKey partitionKey) {
        if (this.directory == null) {
            throw new RuntimeException("internal error : missing offline directory");
        }

        // The value -1 stands for an unpartitioned read, and the row reader then adds no partition
        // suffix to the file name.
        int partitionIdx = -1;
        if (partitionKey != null) {
            Map<IOlapBuilderTablePartitionKey, Integer> indices = this.partitionIndices.get(table);
            if (indices == null) {
                throw new RuntimeException("internal error : missing partition-index for table [" + table.getName() + "]");
            }
            // The lookup relies on key equality. The keys returned by `getPartitionKeys` are the
            // same instances stored in this map, so passing one of them always finds its index.
            Integer idx = indices.get(partitionKey);
            if (idx == null) {
                throw new RuntimeException("internal error : missing partition index for table [" + table.getName() + "] and key [" + partitionKey.getName() + "]");
            }
            partitionIdx = idx;
        }

        OlapBuilderOfflineReadRowReader offlineReader = new OlapBuilderOfflineReadRowReader(this.owner, this.directory, this.params, this.version, table, partitionKey, partitionIdx);
        return offlineReader;
    }

    public List<IOlapBuilderTablePartitionKey> getPartitionKeys(IOlapBuilderDataTableDef table) {
        // A second read for the same table would replace indices that readers may already rely on,
        // so it is rejected.
        Map<IOlapBuilderTablePartitionKey, Integer> shouldNotBeHere = this.partitionIndices.get(table);
        if (shouldNotBeHere != null) {
            throw new RuntimeException("internal error : duplicated partition-index for table [" + table.getName() + "]");
        }

        DataInputStream stream = null;
        try {
            // The file is named after the escaped table id plus "-partitions". A missing file
            // surfaces as an `IOException` and is reported as `OFFLINE_PARTITION_ERROR`.
            stream = new DataInputStream(new FileInputStream(new File(this.directory, OlapBuilderOfflineHelper.escapeTableIdForFileName(table) + "-partitions")));
        } catch (IOException ex) {
            OlapLoggers.BUILDER.error("[offline] (read) create partition index error", ex);
            throw new OlapBuilderOfflineException(OlapBuilderErrorCode.OFFLINE_PARTITION_ERROR, ex.getMessage());
        }

        try {
            List<IOlapBuilderTablePartitionKey> partitionKeys = new ArrayList<IOlapBuilderTablePartitionKey>();
            Map<IOlapBuilderTablePartitionKey, Integer> partitionIndex = new HashMap<IOlapBuilderTablePartitionKey, Integer>();

            // The layout is an int count followed by that many pairs of an int index and a UTF
            // name. For example, a count of 2 with (0, "east") and (1, "west") yields two keys
            // mapped to 0 and 1.
            int count = stream.readInt();
            for (int i = 0; i < count; i++) {
                int idx = stream.readInt();
                String name = stream.readUTF();
                IOlapBuilderTablePartitionKey key = new OlapBuilderOfflineTablePartitionKey(name, idx);
                partitionKeys.add(key);
                partitionIndex.put(key, idx);
            }

            // The table is cached only after every entry has been read. A failed read leaves no
            // entry, so a retry is not rejected as a duplicate.
            this.partitionIndices.put(table, partitionIndex);
            return partitionKeys;
        } catch (IOException ex) {
            OlapLoggers.BUILDER.error("[offline] (write) partition index error", ex);
            throw new OlapBuilderOfflineException(OlapBuilderErrorCode.OFFLINE_PARTITION_ERROR, ex.getMessage());
        } finally {
            // The stream is closed on both success and failure; `closeQuietly` swallows any close
            // error.
            IOUtils.closeQuietly(stream);
        }
    }
}
