/*
 * Writes an offline snapshot of a schema build into a new directory, and lets row readers copy
 * table data into it. onBuildStarted must run first: it gets the directory from the engine, fails
 * if the directory already exists, creates it along with an empty version.txt, and copies the
 * schema XML definition into it. For each partitioned table, setPartitionKeys writes a partitions
 * file and records each key's position. decorateRowReader later looks up that position and wraps
 * the reader in an OlapBuilderOfflineWriteRowReader that writes into the same directory.
 * onBuildDone stores the directory name in the schema information, and onError removes the
 * directory.
 */
package rallemex.iccube.builder.offline.write;

import rallemex.common.fs.CdVFileSystem;
import rallemex.common.fs.CdVFileSystemUtils;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.factory.schema.IOlapBuilderSchemaDefFactory;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.offline.common.OlapBuilderOfflineException;
import rallemex.iccube.builder.offline.common.OlapBuilderOfflineHelper;
import rallemex.iccube.olap.component.OlapEngineComponent;
import rallemex.iccube.olap.component.command.builtin.IOlapEngineLoadSchemaParams;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaInformation;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.Nullable;

public class OlapBuilderOfflineWriteHelper {
    /**
     * Supplies the engine, the request context and the schema being built, and is passed on to
     * every row reader this class creates.
     */
    private final OlapBuilderContext owner;
    private final IOlapEngineLoadSchemaParams params;
    /**
     * Maps each table to its partition keys and their positions in the list given to
     * setPartitionKeys. It is filled once per table and read by decorateRowReader.
     */
    private final Map<IOlapBuilderDataTableDef,Map<IOlapBuilderTablePartitionKey,Integer>> partitionIndices = new HashMap<>();

    /**
     * Stays null until onBuildStarted has created the directory. Until then decorateRowReader
     * throws, and onBuildDone and onError do nothing.
     */
    @Nullable
    private File directory;

    public OlapBuilderOfflineWriteHelper(OlapBuilderContext owner,IOlapEngineLoadSchemaParams params) {
        this.owner = owner;
        this.params = params;
    }

    public void onBuildStarted() {
        OlapEngineComponent olapEngine    = this.owner.getEngineContext().getOlapEngineComponent();
        String              specifiedSnapshot = this.params.getOfflineSnapshot();
        OlapRuntimeContext rContext = this.owner.getRequestContext().asRuntimeContext();
        CdVFileSystem vfs = rContext.getVfs();

        // The engine picks the snapshot location from the requested snapshot name (if any), the
        // runtime context and the schema.
        File directory = olapEngine.getOfflineSnapshotForWrite(rContext,specifiedSnapshot,this.owner.getSchema());

        // -- Verify directory does not exist yet.
        if (vfs.exists(directory)) {
            // An existing directory is an error, so an earlier snapshot is never mixed with or
            // overwritten by this build.
            OlapLoggers.BUILDER.error("[offline] (write) existing file : " + directory.getAbsolutePath());
            throw new OlapBuilderOfflineException(OlapBuilderErrorCode.OFFLINE_WRITE_EXISTING_SCHEMA_ZIP_FILE,directory.getAbsolutePath());
        }

        // -- Create the directory
        if (!vfs.mkdir(directory)) {
            // The directory is not stored on this path, so onError will not try to delete a
            // directory this build did not create.
            OlapLoggers.BUILDER.error("[offline] (write) could not create the directory : " + directory.getAbsolutePath());
            throw new OlapBuilderOfflineException(OlapBuilderErrorCode.OFFLINE_WRITE_CANNOT_CREATE_SCHEMA_ZIP_FILE,directory.getAbsolutePath());
        }

        // -- Remember
        this.directory = directory;

        //
        // -- Version
        //
        try {
            // this.directory is already set here, so if this step or a later one fails, onError
            // can remove the partly written directory.
            File version = new File(directory, "version.txt");
            // A false return (file already present) and an IOException give the same error code;
            // the detail is "n/a" for the first and the exception message for the second.
            if (!version.createNewFile()) {
                OlapLoggers.BUILDER.error("[offline] (write) could not create the version file : " + directory.getAbsolutePath());
                throw new OlapBuilderOfflineException(OlapBuilderErrorCode.OFFLINE_WRITE_CANNOT_CREATE_SCHEMA_ZIP_FILE_VERSION,directory.getAbsolutePath(),"n/a");
            }
        }
        catch (IOException ex) {
            OlapLoggers.BUILDER.error("[offline] (write) could not create the version file : " + directory.getAbsolutePath(),ex);
            throw new OlapBuilderOfflineException(OlapBuilderErrorCode.OFFLINE_WRITE_CANNOT_CREATE_SCHEMA_ZIP_FILE_VERSION,directory.getAbsolutePath(),ex.getMessage());
        }

        //
        // -- Write the schema definition
        //
        writeSchemaDefinition(this.owner);
    }

    /**
     * Copies the schema's XML file unchanged into definition.icc-schema. A missing XML file or any
     * exception during the copy only logs a warning, so the build goes on without a stored
     * definition.
     */
    private void writeSchemaDefinition(OlapBuilderContext context) {
        String schemaName = context.getSchemaNameForError();
        try {
            OlapSchema                  schema         = context.getSchema();
            IOlapBuilderSchemaDefFactory schemaDefinition = schema.getDefinitionFactory();
            context.getBuilderMetaInformationRepository();

            File fromFile = schemaDefinition.getXmlFile();
            if (fromFile==null) {
                OlapLoggers.BUILDER.warn("[offline] missing XML file : schema [" + schemaName+"] definition ignored ");
                return;
            }

            File                  toFile = new File(this.directory,"definition.icc-schema");
            FileInputStream       fromIn  = new FileInputStream(fromFile);
            BufferedInputStream   fromInB = new BufferedInputStream(fromIn);

            FileOutputStream      toOut  = new FileOutputStream(toFile);
            BufferedOutputStream  toOutB = new BufferedOutputStream(toOut);

            // The copy goes through buffered streams on both sides; the source file is not parsed.
            IOUtils.copy(fromInB,toOutB);

            // The buffer is flushed and the descriptor synced so the copied bytes reach the disk
            // before the streams are closed.
            toOutB.flush();
            toOut.getFD().sync();

            fromInB.close();
            toOutB.close();
        }
        catch (Exception ex) {
            OlapLoggers.BUILDER.warn("[offline] could not write the schema [" + schemaName+"] definition",ex);
        }
    }

    /**
     * The returned reader writes to a file named after the table, plus a "-idx" suffix for
     * partitioned tables. For example, after setPartitionKeys(t, [east, west]), a reader for key
     * west gets index 1.
     */
    public IOlapBuilderTableRowReader decorateRowReader(IOlapBuilderTableRowReader reader) {
        if (this.directory==null)
            throw new RuntimeException("internal error : missing offline directory");

        // -1 marks a table without partitions; the row reader then leaves the index out of its
        // file name.
        int partitionIdx = -1;

        IOlapBuilderTablePartitionKey partitionKey = reader.getPartitionKey();
        if (partitionKey != null) {
            IOlapBuilderDataTableDef                    table        = reader.getTable();
            // Throws if setPartitionKeys was not called for this table before its partitioned
            // readers are decorated.
            Map<IOlapBuilderTablePartitionKey,Integer>  indices      = this.partitionIndices.get(table);
            if (indices==null)
                throw new RuntimeException("internal error : missing partition-index for table [" + table.getName()+"]");

            // Throws if the reader's key was not in the list registered for the table. Lookup
            // relies on the key's equals/hashCode.
            Integer idx = indices.get(partitionKey);
            if (idx==null)
                throw new RuntimeException("internal error : missing partition index for table ["  + table.getName() + "] and key ["+partitionKey.getName()+"]");

            partitionIdx = idx.intValue();
        }

        OlapBuilderOfflineWriteRowReader offlineReader = new OlapBuilderOfflineWriteRowReader(this.owner,this.directory,this.params,reader,partitionIdx);
        return offlineReader;
    }

    /**
     * Writes "<escaped table id>-partitions" as a count followed by (index, UTF name) pairs. With
     * keys east and west it writes 2, 0, "east", 1, "west", and records east→0 and west→1.
     */
    public void setPartitionKeys(IOlapBuilderDataTableDef table,List<IOlapBuilderTablePartitionKey> partitionKeys) {
        //
        // -- Verify partition was not added earlier
        //
        Map<IOlapBuilderTablePartitionKey,Integer>  indices      = this.partitionIndices.get(table);
        // Each table may be registered only once; a second call throws before anything is written.
        if (indices!=null)
            throw new RuntimeException("internal error : multiple partition-index for table [" + table.getName()+"]");

        //
        // -- Open the partition file
        //
        DataOutputStream stream = null;
        try {
            // The file is opened in this.directory, so onBuildStarted must have run; the stream is
            // not buffered.
            stream = new DataOutputStream(new FileOutputStream(new File(this.directory,OlapBuilderOfflineHelper.escapeTableIdForFileName(table) + "-partitions")));
        }
        catch (IOException ex) {
            OlapLoggers.BUILDER.error("[offline] (write) create partition index error",ex);
            throw new OlapBuilderOfflineException(OlapBuilderErrorCode.OFFLINE_PARTITION_ERROR,ex.getMessage());
        }

        // The map is registered before the file is written, so it is present even if writing later
        // fails.
        indices = new HashMap<>();
        this.partitionIndices.put(table,indices);

        //
        // -- Write the partition file
        //
        try {
            // The count comes first so a reader knows how many pairs follow.
            stream.writeInt(partitionKeys.size());
            for (int idx=0; idx < partitionKeys.size(); idx++) {
                IOlapBuilderTablePartitionKey partitionKey = partitionKeys.get(idx);
                stream.writeInt(idx);
                stream.writeUTF(partitionKey.getName());
                indices.put(partitionKey,idx);
            }
            stream.close();
        }
        catch (IOException ex) {
            OlapLoggers.BUILDER.error("[offline] (write) partition index error",ex);
            throw new OlapBuilderOfflineException(OlapBuilderErrorCode.OFFLINE_PARTITION_ERROR,ex.getMessage());
        }
    }

    /**
     * Empty hook; no work is done when the schema part of the build is done.
     */
    public void onBuildSchemaDone() {
        // Nothing for the moment
    }

    /**
     * Records only the directory's name, not its full path, as the written snapshot. It does
     * nothing when no directory was created.
     */
    public void onBuildDone(OlapSchema schema) {
        if (this.directory==null)
            return;

        OlapSchemaInformation info = schema.getInformation();
        info.setWrittenOfflineSnapshot(this.directory.getName());
    }

    /**
     * Tries to delete the snapshot directory after a failed build; a failure to delete is only
     * logged, not thrown.
     */
    public void onError() {
        if (this.directory==null)
            return;

        // Only a directory this helper created is ever targeted, because this.directory is set
        // only after mkdir succeeds.
        if (!CdVFileSystemUtils.deleteQuietly(this.directory))
            OlapLoggers.BUILDER.warn("[offline] on processing error could not delete the directory [" + this.directory.getAbsolutePath()+"]");
    }
}
