/*
 * Manages on-disk backups of OLAP schemas for one tenant. It locks the backup repository when
 * constructed and creates a backup context for a full or partial load. While the load runs it
 * records partition metadata and saves bridges, save points and unresolved rows, then finalizes by
 * writing a validity marker or recording an error. Restore runs the other way: onRestoreStarted
 * checks the directory and marker and builds an M_RestoreContext that the restore methods read
 * from. Save steps during a load turn failures into the context's error state so loading goes on,
 * while restore steps throw OlapBuilderErrorException.
 */
package rallemex.iccube.cluster.master.backup.save;

import rallemex.common.fs.CdVFileSupplier;
import rallemex.common.fs.CdVFileSystem;
import rallemex.common.version.CdCommonVersion;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.OlapBuilderMetaInformationRepository;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.factory.schema.IOlapBuilderSchemaDefFactory;
import rallemex.iccube.builder.model.builders.facts.OlapBuilderFactContext;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.cluster.master.backup.info.M_BackupDetailUI;
import rallemex.iccube.cluster.master.backup.info.M_BackupInfo;
import rallemex.iccube.cluster.master.backup.info.M_BackupInfoUI;
import rallemex.iccube.cluster.master.backup.restore.M_RestoreContext;
import rallemex.iccube.cluster.master.backup.restore.M_RestorePartition;
import rallemex.iccube.cluster.master.local.M_LocalCluster;
import rallemex.iccube.cluster.master.local.facts.M_FactsLocalMeasureGroupManager;
import rallemex.iccube.cluster.master.local.facts.M_FactsLocalPartition;
import rallemex.iccube.cluster.node.engine.N_OlapEngine;
import rallemex.iccube.cluster.shared.backup.S_BackupHelper;
import rallemex.iccube.cluster.shared.backup.S_BackupMode;
import rallemex.iccube.cluster.shared.backup.S_RestoreMode;
import rallemex.iccube.cluster.shared.schema.S_BuildSchemaContextRef;
import rallemex.iccube.common.lock.DirectoryLock;
import rallemex.iccube.common.lock.DirectoryLockException;
import rallemex.iccube.common.lock.ExclusiveDirectoryLock;
import rallemex.iccube.common.lock.NoneDirectoryLock;
import rallemex.iccube.configuration.component.OlapEngineBackupConfiguration;
import rallemex.iccube.directories.OlapClusterConfiguration;
import rallemex.iccube.enums.OlapPartitioningType;
import rallemex.iccube.fs.OlapFile;
import rallemex.iccube.housekeeper.M_HouseKeeper;
import rallemex.iccube.olap.component.command.builtin.IOlapEngineLoadSchemaParams;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapRegularCube;
import rallemex.iccube.olap.facts.OlapFactCubeManager;
import rallemex.iccube.olap.facts.OlapFactMeasureGroupBaseManager;
import rallemex.iccube.olap.goodies.incrload.IncrLoadSavePoints;
import rallemex.iccube.olap.goodies.unresolverows.OlapUnresolvedRowsManager;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaInformation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

public class M_DefaultBackupManager implements M_BackupManager {
	/**
	 * Static debug hook, null by default; when set, restoreFacts reports the key value of each
	 * partition it restores.
	 */
	public static M_DefaultBackupManagerDebug debug_ = null;
	
	/**
	 * Lock on the backup repository, acquired in the constructor and released by shutdownNow.
	 */
	private final DirectoryLock repositoryLock;
	private final CdVFileSystem vfs;
	private final String tenantInfo;
	private final OlapEngineBackupConfiguration configuration;
	/**
	 * Scratch directory used only by exportBackup.
	 */
	private final File tmpDirectory;
	/**
	 * Root under which every schema's backup folders are created and looked up; all S_BackupHelper
	 * calls receive it together with vfs.
	 */
	private final File backupDirectory;
	
	/**
	 * Constructing the manager acquires the repository lock, so a DirectoryLockException from
	 * acquire aborts construction and no manager is returned.
	 */
	public M_DefaultBackupManager(CdVFileSystem vfs, OlapClusterConfiguration cluster, 
	                              String tenantInfo, OlapEngineBackupConfiguration configuration, 
	                              File tmpDirectory, File backupDirectory) throws DirectoryLockException {
		this.vfs = vfs;
		this.tenantInfo = tenantInfo;
		this.configuration = configuration;
		this.tmpDirectory = tmpDirectory;
		this.backupDirectory = backupDirectory;
		
		// An exclusive directory lock is taken only when the cluster is not active; an active
		// cluster gets a NoneDirectoryLock instead.
		final boolean exclusive = !cluster.isActive();
		
		OlapLoggers.BACKUP.info("[backup]" + tenantInfo + " starting the backup manager [exclusive:" + exclusive + "] [" + backupDirectory.getAbsolutePath() + "]");
		
		if (exclusive) {
			repositoryLock = new ExclusiveDirectoryLock("backup", backupDirectory);
		} else {
			repositoryLock = new NoneDirectoryLock("backup");
		}
			
		// Acquired last, after all fields are set, so a failing acquire leaves nothing
		// half-started apart from the log line.
		repositoryLock.acquire();

		OlapLoggers.BACKUP.info("[backup]" + tenantInfo + " backup manager started");
	}
	@Override
	public CdVFileSystem getVfs() {
	    return vfs;
	}
	@Override
	public OlapEngineBackupConfiguration getConfiguration() {
		return configuration;
	}
	@Override
    public void shutdownNow() {
		OlapLoggers.BACKUP.info("[backup]" + tenantInfo + " shutting down the backup manager");
		// A failed release is logged but not rethrown, so shutdown always runs to its final log
		// line.
		if (repositoryLock != null) {
			try {
				repositoryLock.release();
			} catch (DirectoryLockException ex) {
				OlapLoggers.BACKUP.error("[backup]" + tenantInfo + " failed to release the backup manager repository lock");
			}
		}
		OlapLoggers.BACKUP.info("[backup]" + tenantInfo + " backup manager has been shutdown");
    }
    @Override
	@Nullable
    public String getLatestValidBackup(String schemaName) {
	    // This method and the ones down to importBackup pass straight through to S_BackupHelper
	    // with the shared vfs and backupDirectory; only exportBackup also needs tmpDirectory.
	    return S_BackupHelper.getLatestValidBackup(vfs, backupDirectory, schemaName);
    }
	@Override
    public List<M_BackupInfo> getBackupInfos(@Nullable String filter) {
		return S_BackupHelper.getBackupInfos(vfs, backupDirectory, filter);
    }
	@Override
    public void forEachBackupName(Consumer<String> action) {
		S_BackupHelper.forEachBackupName(vfs, backupDirectory, action);
    }
	@Override
	public void forEachBackupInfoUI(Consumer<M_BackupInfoUI> action) {
		S_BackupHelper.forEachBackupInfoUI(vfs, backupDirectory, action);
	};
	@Override
	@Nullable
	public M_BackupDetailUI getBackupDetailUI(String schema, String timestamp) {
		return S_BackupHelper.getBackupDetailUI(vfs, backupDirectory, schema, timestamp);
	}
	@Override
	@Nullable
	public OlapFile getBackupFactoryFile(String schema, String timestamp) {
		return S_BackupHelper.getBackupFactoryFile(vfs, backupDirectory, schema, timestamp);
	}
	@Override
	public boolean deleteBackup(String schema, String timestamp) {
		return S_BackupHelper.deleteBackup(vfs, backupDirectory, schema, timestamp);
	}
	@Override
	public M_DeleteBackupInfos deleteBackups(String schema, String timestamp) {
		return S_BackupHelper.deleteBackups(vfs, backupDirectory, schema, timestamp);
	}
	@Override
	public M_DeleteBackupInfos cleanAllBackups() {
		return S_BackupHelper.cleanAllBackups(vfs, backupDirectory);
	}
	@Override
	public File exportBackup(String schema, String timestamp) throws IOException {
		return S_BackupHelper.exportBackup(vfs, tmpDirectory, backupDirectory, schema, timestamp);
	}
	@Override
	public void importBackup(String fileName, CdVFileSupplier<InputStream> zip) throws IOException {
		S_BackupHelper.importBackup(vfs, backupDirectory, fileName, zip);
	}
	@Override
	public void deletePrevBackups(M_BackupContext context, String schema, String timestamp) throws IOException {
		final File dir = S_BackupHelper.getSchemaBackupDirectory(backupDirectory, schema, timestamp);
		final File marker = new File(dir, "valid.icc-marker");
		// Without the marker nothing is deleted; the method logs and returns.
		if (!marker.exists()) {
			OlapLoggers.BACKUP.info("[backup]" + tenantInfo + " deleting prev. backups started [" + schema + "] missing valid.icc-marker [" + dir.getAbsolutePath() + "]");
			return;
		}
		final File[] backups = S_BackupHelper.prevBackups(backupDirectory, schema, timestamp);
		final M_HouseKeeper houseKeeper = context.getHouseKeeper(); 
		// Deletion is queued as a cleanup job on the context's housekeeper rather than done
		// inline, one job per older backup folder.
		for (final File backup : backups) {
			houseKeeper.cleanup(new M_BackupDeleteBackupJob(backup));
		}
	}
	@Override
	public boolean isBackupWithPartitionHistory(String schemaName, String timestamp) {
		final File backupDir = S_BackupHelper.getSchemaBackupDirectory(backupDirectory, schemaName, timestamp);
		// Reads the flag from the backup folder of the given schema and timestamp.
		final boolean withHistory = S_BackupHelper.isBackupWithPartitionHistory(backupDir);
		return withHistory;
	}
	/**
	 * Starts a full (initial-load) backup: a new schema backup folder is created holding the
	 * schema definition and builder meta information.
	 */
	@Override
	@Nullable
	public M_BackupContext createBackupContext(final OlapBuilderContext context) {
		final OlapSchema schema = context.getSchema();
		final String schemaName = schema.getName();
		
		try {
			final IOlapBuilderSchemaDefFactory schemaDefinition = schema.getDefinitionFactory();
			final OlapBuilderMetaInformationRepository metaInfo = context.getBuilderMetaInformationRepository();

			final File root = S_BackupHelper.createSchemaBackupDirectory(vfs, backupDirectory, schemaName, schemaDefinition, metaInfo);

			OlapLoggers.BACKUP.info("[backup]" + tenantInfo + " started (initial-load) for schema [" + schemaName + "] [" + root.getAbsolutePath() + "]");
			// For a full load the parent directory and the working directory of the context are
			// the same folder.
			final M_BackupContext backupContext = new M_BackupContext(this, context, S_BackupMode.FULL_LOAD, root, root);
			return backupContext;
		} catch (IOException | RuntimeException ex) {
			OlapLoggers.BACKUP.error("[backup]" + tenantInfo + " could not start the backup (initial-load) for schema [" + schemaName + "]", ex);
			return null;
		}
		 
	}
	/**
	 * Starts a partial backup inside an existing schema backup (rootBackup) for one of four load
	 * modes.
	 */
	@Override
	@Nullable
	public M_BackupContext createBackupContext(final OlapBuilderContext context, final File rootBackup, final S_BackupMode mode, final IOlapEngineLoadSchemaParams params) {
		final OlapSchema schema = context.getSchema();
		final String schemaName = schema.getName();

		File root = null;
		try {
			// Only LOAD_MEASURE_GROUPS, LOAD_PARTITIONS, INCR_LOAD and UNLOAD_PARTITIONS are
			// accepted; any other mode, FULL_LOAD included, throws here, is caught below and ends
			// with null and backup disabled for the schema.
			if (mode == S_BackupMode.LOAD_MEASURE_GROUPS || mode == S_BackupMode.LOAD_PARTITIONS || mode == S_BackupMode.INCR_LOAD || mode == S_BackupMode.UNLOAD_PARTITIONS) {
				// do nothing
			} else {
				throw new RuntimeException("internal error: unexpected backup mode [" + mode + "]");
			}

			// An incremental load gets its folder from backupDirectory, while partition loads and
			// unloads get theirs from rootBackup.
			if (mode == S_BackupMode.INCR_LOAD) {
				root = S_BackupHelper.createSchemaBackupDirectoryForIncrLoad(vfs, backupDirectory, schemaName, params);
			} else if (mode == S_BackupMode.UNLOAD_PARTITIONS) {
				root = S_BackupHelper.createSchemaBackupDirectoryForUnloadPartitions(schemaName, rootBackup, mode, params);
			} else {
				root = S_BackupHelper.createSchemaBackupDirectoryForLoadPartitions(schemaName, rootBackup, mode, params);
			}
			
			OlapLoggers.BACKUP.info("[backup]" + tenantInfo + " started (" + mode + ") for schema [" + schemaName + "] [" + root.getAbsolutePath() + "]");
			// The context keeps rootBackup as parent and the new folder as its working directory;
			// onBackupFinally later uses the parent to find the activities folder.
			final M_BackupContext backupContext = new M_BackupContext(this, context, mode, rootBackup, root);
			return backupContext;

		} catch (IOException | RuntimeException ex) {
			OlapLoggers.BACKUP.error("[backup]" + tenantInfo + " could not start the backup (" + mode + ") for schema [" + schemaName + "]", ex);
			// Disabling backup on the schema keeps later loads from writing into a backup whose
			// activity chain is now incomplete.
			schema.disableBackupOnError();
			
			return null;
		}
	}
	/**
	 * Wraps a table reader so that rows read during the load are also saved to the backup.
	 */
	@Override
	public IOlapBuilderTableRowReader decorateTableReaderForSave(final M_BackupContext context, final IOlapBuilderTableRowReader reader) {
		// Once the context is on error the plain reader is returned, so the load goes on without
		// saving.
		if (context.isOnError()) {
			return reader;
		}
		
		final OlapSchema schema = context.getSchema();
		final String schemaName = schema.getName();
		
		try {
			
			OlapLoggers.BACKUP.info("[backup]" + tenantInfo + " decorating table [" + reader.getFullTableNameForEndUser() + "] for schema [" + schemaName + "]");
			final M_BackupSavingTableReader decoratingReader = new M_BackupSavingTableReader(this, context, reader);
			return decoratingReader;

		} catch (RuntimeException ex) {
		    
			OlapLoggers.BACKUP.error("[backup]" + tenantInfo + " unexpected error for backup [" + context.getInfoForError()  + "]", ex);
			context.setOnError("unexpected error for backup" + tenantInfo + " [" + context.getInfoForError()  + "]", ex);
		}
		
		return reader;
		
	}
	/**
	 * Records an unloaded partition in meta-info.txt, reusing the backup ID the partition already
	 * holds instead of drawing a new one.
	 */
	@Override
	public void setupUnloadPartitionForSave(final M_BackupContext context, M_FactsLocalMeasureGroupManager measureGroup, M_FactsLocalPartition partition) {
		if (context.isOnError()) {
			return;
		}
		
		final OlapSchema schema = context.getSchema();
		final String schemaName = schema.getName();

		try {

			final String cubeName = measureGroup.getCube().getNameX();
			final String measureGroupName = measureGroup.getMeasureGroupName();
			final String measureGroupNameF = measureGroup.getMeasureGroupNameInFacts();
			final OlapPartitioningType measureGroupType = measureGroup.getPartitioningType();

			final String nameForStats = partition.getNameForStats();
			final String keyInputType = partition.getKeyInputType();
			final String keyValue = partition.getKeyValue();
			final int id = partition.getBackupID();

			OlapLoggers.BACKUP_X.info("[backup]" + tenantInfo + " partition setup [" + partition.getNameForStats() + "] [" + id + "] for schema [" + schemaName + "]");
			
			// Eight "key:value" lines per partition; with id 3 and cube Sales the block starts
			// "c:Sales" and holds "id:3". Values are written raw, so a newline inside a name would
			// break the line format.
			final String content =  "c:" + cubeName + "\n" +
									"mg:" + measureGroupName + "\n" +
									"mgF:" + measureGroupNameF + "\n" +
									"mgT:" + measureGroupType + "\n" +
									"id:" + id + "\n" +
									"n4s:" + nameForStats + "\n" +
									"kT:" + keyInputType + "\n" +
									 "kV:" + keyValue + "\n";
			
			// Appended rather than overwritten: each partition adds one block to the same file in
			// the facts directory.
			S_BackupHelper.appendToFile(new File(context.getFactsDir(), "meta-info.txt"), content);
			
		} catch (IOException | RuntimeException ex) {
			OlapLoggers.BACKUP.error("[backup]" + tenantInfo + " unexpected error for backup [" + context.getInfoForError()  + "]", ex);
			context.setOnError("[unexpected error for backup" + tenantInfo + " [" + context.getInfoForError()  + "]", ex);
		}
	}
	@Override
	public void setupPartitionForSave(final M_BackupContext context, M_FactsLocalMeasureGroupManager measureGroup, M_FactsLocalPartition partition) {

		if (context.isOnError()) {
			return;
		}

		final OlapSchema schema = context.getSchema();
		final String schemaName = schema.getName();

		try {

			final String cubeName = measureGroup.getCube().getNameX();
			final String measureGroupName = measureGroup.getMeasureGroupName();
			final String measureGroupNameF = measureGroup.getMeasureGroupNameInFacts();
			final OlapPartitioningType measureGroupType = measureGroup.getPartitioningType();

			final String nameForStats = partition.getNameForStats();
			final String keyInputType = partition.getKeyInputType();
			final String keyValue = partition.getKeyValue();
			// IDs come from the context's counter, so they are unique only within that backup
			// context.
			final int id = context.getNextPartitionBackupID();

			OlapLoggers.BACKUP_X.info("[backup]" + tenantInfo + " partition setup [" + partition.getNameForStats() + "] [" + id + "] for schema [" + schemaName + "]");
			
			final String content =  "c:" + cubeName + "\n" +
									"mg:" + measureGroupName + "\n" +
									"mgF:" + measureGroupNameF + "\n" +
									"mgT:" + measureGroupType + "\n" +
									"id:" + id + "\n" +
									"n4s:" + nameForStats + "\n" +
									"kT:" + keyInputType + "\n" +
									 "kV:" + keyValue + "\n";
			S_BackupHelper.appendToFile(new File(context.getFactsDir(), "meta-info.txt"), content);
			
			// The ID is stored on the partition only after the metadata block is written; if the
			// append fails the partition keeps its previous ID and the context goes on error.
			partition.setBackupID(id);
			
		} catch (IOException | RuntimeException ex) {
			OlapLoggers.BACKUP.error("[backup]" + tenantInfo + " unexpected error for backup [" + context.getInfoForError()  + "]", ex);
			context.setOnError("[unexpected error for backup" + tenantInfo + " [" + context.getInfoForError()  + "]", ex);
		}

	}
	@Override
	public void saveBridges(M_BackupContext context) {
		if (context.isOnError()) {
			return;
		}

		try {
			final OlapSchema schema = context.getSchema();
			schema.saveBridges(context);
		} catch (IOException | RuntimeException ex) {
			OlapLoggers.BACKUP.error("[backup]" + tenantInfo + " unexpected error for bridges backup [" + context.getInfoForError()  + "]", ex);
			context.setOnError("unexpected error for bridges backup" + tenantInfo + " [" + context.getInfoForError()  + "]", ex);
		}
	}
	@Override
	public void saveIncrLoadSavePoints(M_BackupContext context) {
		try {
			final OlapSchema schema = context.getSchema();
			final IncrLoadSavePoints incrLoadSavePoints = schema.getIncrementalLoad();
			if (incrLoadSavePoints != null) {
				incrLoadSavePoints.save(context.getSavePointsDir());;
			}
			
		} catch (IOException | RuntimeException ex) {
			OlapLoggers.BACKUP.error("[backup]" + tenantInfo + " unexpected error for backup [" + context.getInfoForError()  + "]", ex);;
			context.setOnError("unexpected error for backup" + tenantInfo + " [" + context.getInfoForError()  + "]", ex);
		}
	}
	@Override
	public void saveCubesUnresolvedRows(M_BackupContext context) {
		if (context.isOnError()) {
			return;
		}

		try {
			final OlapSchema schema = context.getSchema();
			final OlapUnresolvedRowsManager uRowsManager = schema.getUnresolvedRowsManager();
			if (uRowsManager != null) {
				uRowsManager.saveCubes(this, context.getCubesUnresolvedRowsDir());
			}
			
		} catch (IOException | RuntimeException ex) {
			OlapLoggers.BACKUP.error("[backup]" + tenantInfo + " unexpected error for backup [" + context.getInfoForError()  + "]", ex);;
			context.setOnError("unexpected error for backup" + tenantInfo + " [" + context.getInfoForError()  + "]", ex);
		}
	}
	@Override
	public void saveM2MsUnresolvedRows(M_BackupContext context) {
		if (context.isOnError()) {
			return;
		}

		try {
			final OlapSchema schema = context.getSchema();
			final OlapUnresolvedRowsManager uRowsManager = schema.getUnresolvedRowsManager();
			if (uRowsManager != null) {
				uRowsManager.saveM2Ms(this, context.getM2MsUnresolvedRowsDir());
			}
		} catch (IOException | RuntimeException ex) {
			OlapLoggers.BACKUP.error("[backup]" + tenantInfo + " unexpected error for backup [" + context.getInfoForError()  + "]", ex);;
			context.setOnError("unexpected error for backup" + tenantInfo + " [" + context.getInfoForError()  + "]", ex);
		}
	}
	@Override
	public void onBackupFinally(final M_BackupContext context, final OlapSchema schema, final String timestamp, final boolean succeeded) {
		// An incremental load that brought no data and had no error leaves nothing to finalize, so
		// the method returns before logging or touching status.
		if (!context.isOnError() && context.isIncrLoad() && !context.isIncrLoadWithData()) {
			return;
		}
		
		OlapLoggers.BACKUP.info("[backup]" + tenantInfo + " starting finalizing backup [" + context.getInfoForError() + "] [load:" + succeeded + "] [cancelling:" + context.isCancelling() + "]");
		
		final S_BackupMode mode = context.getMode();
		final boolean continueBackupOnLoadPartitionsOnError;
		
		// The continue flag is set only for a failed LOAD_PARTITIONS load when the context asks
		// for it and is not already on error. Example: succeeded false, mode LOAD_PARTITIONS, flag
		// on, no error gives true, so the failure below does not mark the backup as on error.
		if (!succeeded && mode == S_BackupMode.LOAD_PARTITIONS && context.isContinueBackupOnLoadPartitionsOnError() && !context.isOnError()) {
			continueBackupOnLoadPartitionsOnError = true;
			OlapLoggers.BACKUP.info("[backup]" + tenantInfo + " starting finalizing backup [" + context.getInfoForError() + "] no-backup-on-load-partitions-error");
		} else {
			continueBackupOnLoadPartitionsOnError = false;
		}
		
		// A failed load or a cancel marks the backup on error, except in the continue case just
		// chosen.
		if (!succeeded && !continueBackupOnLoadPartitionsOnError) {
			OlapLoggers.BACKUP.error("[backup]" + tenantInfo + " backup on error due to load/build error [" + context.getInfoForError() + "]");
			context.setOnError("backup" + tenantInfo + " on error due to load/build error [" + context.getInfoForError() + "]", null);
		}
		
		if (context.isCancelling() && !continueBackupOnLoadPartitionsOnError) {
			OlapLoggers.BACKUP.error("[backup]" + tenantInfo + " backup on error due to load/build cancel [" + context.getInfoForError() + "]");
			context.setOnError("backup" + tenantInfo + " on error due to load/build cancel [" + context.getInfoForError() + "]", null);
		}
		
		File dir = null;
		// A successful incremental load is moved from its working folder into parent/activities
		// under the same folder name, and the marker is then written in the moved folder.
		if (!context.isOnError() && context.isIncrLoad()) {
			try {
				// move the folder to the schema's activities directory
				final File schemaDir = context.getParentDir();
				final File activitiesDir = new File(schemaDir, "activities");
				
				final File fromDir = context.getDir();				
				final File toDir = new File(activitiesDir, fromDir.getName());

				vfs.moveDirectory(fromDir, toDir);
				dir = toDir;
				
			} catch (IOException | RuntimeException ex) {
				OlapLoggers.BACKUP.error("[backup]" + tenantInfo + " unexpected error for backup [" + context.getInfoForError()  + "]", ex);;
				context.setOnError("unexpected error for backup" + tenantInfo + " [" + context.getInfoForError()  + "]", ex);
			} finally {
				// Runs whether the move succeeded or not, so the context always learns the move
				// step is over.
				context.onIncrLoadWithDataMoved();
			}
		}
		
		// Any other case, or a failed move, keeps the context's own folder as the one to mark or
		// clean up.
		if (dir == null) {
			dir = context.getDir();
		}

		try {
			// The marker is written only while the context is not on error; restore and
			// deletePrevBackups refuse folders without it.
			if (!context.isOnError()) {
				OlapLoggers.BACKUP.info("[backup] " + tenantInfo + "starting writing the validity marker [" + context.getInfoForError() + "]");
				final String content = CdCommonVersion.getForBackup();
				S_BackupHelper.writeFile(new File(dir, "valid.icc-marker"), content);
				OlapLoggers.BACKUP.info("[backup] " + tenantInfo + "completed writing the validity marker [" + context.getInfoForError() + "]");
			}
		} catch (IOException | RuntimeException ex) {
			OlapLoggers.BACKUP.error("[backup] " + tenantInfo + "unexpected error for backup [" + context.getInfoForError()  + "]", ex);
			context.setOnError("unexpected error for backup" + tenantInfo + " [" + context.getInfoForError()  + "]", ex);
		}
		
		// In the continue case the marker has been written, but the folder of this failed
		// partition load is now deleted; a failed delete puts the context on error so the backup
		// gets disabled.
		if (continueBackupOnLoadPartitionsOnError) {
			
			OlapLoggers.BACKUP.info("[backup] " + tenantInfo + "no-backup-on-load-partitions-error : deleting [" + context.getDir().getAbsolutePath() + "]");
			if (S_BackupHelper.deleteForContinueBackupOnLoadPartitionsOnError(context.getDir())) {
				OlapLoggers.BACKUP.info("[backup] " + tenantInfo + "no-backup-on-load-partitions-error : deleted [" + context.getDir().getAbsolutePath() + "]");
			} else {
				OlapLoggers.BACKUP.info("[backup] " + tenantInfo + "no-backup-on-load-partitions-error : failed to delete [" + context.getDir().getAbsolutePath() + "] will disable the backup");
				context.setOnError("no-backup-on-load-partitions-error" + tenantInfo + " : failed to delete [" + context.getInfoForError()  + "]", null);
			}
		}
		
		try {
			// Cleanup errors are only logged so that the schema status below is still updated.
			if (context.isOnError()) {
				// context.setOnError() has already be called : we just need to ensure the backup and schema
				// are correctly marked 
				context.cleanupOnError(dir, context.isCancelling());
			}
			
		} catch (RuntimeException ex) {
			
			OlapLoggers.BACKUP.error("[backup] " + tenantInfo + "unexpected error for backup [" + context.getInfoForError()  + "]", ex);
			
		}
		
		final OlapSchemaInformation info = schema.getInformation();
		// Success compacts the context and stores the timestamp as backup status; on error the
		// status gets a fixed error text and the context's recorded error.
		if (!context.isOnError()) {
			context.compact(timestamp);
			info.setBackupStatus(timestamp);
		} else {
			info.setBackupStatus("err:backup error - check logs for more details");
			info.setBackupError(context.getBackupError());
		}
		
		OlapLoggers.BACKUP.info("[backup] " + tenantInfo + "completed finalizing backup [" + context.getInfoForError() + "]");
		
	}
	@Override
	public void backupScript(final OlapSchema schema, final String script) {
		final File rootDir = schema.getBackupDir();
		// A schema without a backup directory has nothing to attach the script to, so the call
		// logs and returns.
		if (rootDir == null) {
			OlapLoggers.BACKUP.error("[backup] " + tenantInfo + "cannot save script (missing schema backup directory)");
			return;
		}
		final String schemaName = schema.getName();
		try {
			
			final File dir = S_BackupHelper.createSchemaBackupDirectoryForExecScript(schemaName, rootDir, script);
			OlapLoggers.BACKUP.info("[backup] " + tenantInfo + "script saved for schema [" + schemaName + "] [" + dir.getAbsolutePath() + "]");
			
			OlapLoggers.BACKUP.info("[backup] " + tenantInfo + "starting writing the validity marker [execute script]");
			final String content = CdCommonVersion.getForBackup();
			S_BackupHelper.writeFile(new File(dir, "valid.icc-marker"), content);
			OlapLoggers.BACKUP.info("[backup] " + tenantInfo + "completed writing the validity marker [execute script]");

		} catch (IOException | RuntimeException ex) {
			OlapLoggers.BACKUP.error("[backup] " + tenantInfo + "cannot save script - unexpected error", ex);
		}
	}
	@Override
	public File getSchemaFactoryFileForRestore(String schema, String timestamp) {
		final File root = S_BackupHelper.getSchemaBackupDirectory(backupDirectory, schema, timestamp);
		if (!root.exists() || !root.isDirectory()) {
			throw new OlapBuilderErrorException(OlapBuilderErrorCode.IO_ERROR, "missing backup" + tenantInfo + " directory [" + schema + "] [" + timestamp + "]");
		}

		final File marker = new File(root, "valid.icc-marker");
		if (!marker.exists()) {
			throw new OlapBuilderErrorException(OlapBuilderErrorCode.IO_ERROR, "invalid backup" + tenantInfo + " directory [" + schema + "] [" + timestamp + "]");
		}

		final File factoryFile = new File(root, "definition.icc-schema");
		if (!factoryFile.exists()) {
			throw new OlapBuilderErrorException(OlapBuilderErrorCode.IO_ERROR, "missing schema definition for backup" + tenantInfo + " [" + schema + "] [" + timestamp + "]");
		}

		return factoryFile;
	}
	@Override
	public M_RestoreContext onRestoreStarted(OlapBuilderContext context, @Nullable File rootBackup, @Nullable S_RestoreMode restoreMode, S_BackupMode mode, String timestamp) {
		
		final OlapSchema schema = context.getSchema();
		final String schemaName = schema.getName();
		
		// A full load restores from backupDirectory/schema/timestamp and reads the backup version
		// from that same folder.
		if (mode == S_BackupMode.FULL_LOAD) {
			File root = S_BackupHelper.getSchemaBackupDirectory(backupDirectory, schemaName, timestamp);
			if (!root.exists() || !root.isDirectory()) {
				throw new OlapBuilderErrorException(OlapBuilderErrorCode.IO_ERROR, "missing backup" + tenantInfo + " directory [" + schema + "] [" + timestamp + "]");
			}

			final File marker = new File(root, "valid.icc-marker");
			if (!marker.exists()) {
				throw new OlapBuilderErrorException(OlapBuilderErrorCode.IO_ERROR, "invalid backup" + tenantInfo + " directory [" + schema + "] [" + timestamp + "]");
			}

			final int version = S_BackupHelper.getBackupVersion(root); 
			
			OlapLoggers.BACKUP.info("[backup] " + tenantInfo + "restoring schema [" + schemaName + "] [" + root.getAbsolutePath() + "]");
			return new M_RestoreContext(version, this, context, mode, root);
		} else if (mode == S_BackupMode.LOAD_PARTITIONS || mode == S_BackupMode.LOAD_MEASURE_GROUPS || mode == S_BackupMode.INCR_LOAD || mode == S_BackupMode.UNLOAD_PARTITIONS) {
			final File activities = new File(rootBackup, "activities");
			final File activity = new File(activities, timestamp);
			if (!activity.exists() || !activity.isDirectory()) {
				throw new OlapBuilderErrorException(OlapBuilderErrorCode.IO_ERROR, "missing backup" + tenantInfo + " activity directory [" + schema + "] [" + timestamp + "]");
			}
			
			final File marker = new File(activity, "valid.icc-marker");
			if (!marker.exists()) {
				throw new OlapBuilderErrorException(OlapBuilderErrorCode.IO_ERROR, "invalid backup" + tenantInfo + " activity directory [" + schema + "] [" + timestamp + "]");
			}
			
			// The version is read from rootBackup, not from the activity folder, so an activity is
			// restored with the version of its parent backup.
			final int version = S_BackupHelper.getBackupVersion(rootBackup);
			return new M_RestoreContext(version, this, context, mode, activity);
		} else {
			throw new RuntimeException("internal error: unexpected backup" + tenantInfo + " restore mode [" +mode + "]"); 
		}
	}
	@Override
	public void restoreBridges(M_RestoreContext context) {
		final OlapBuilderContext buildContext = context.getBuildContext();
		final OlapSchema schema = buildContext.getSchema();
		final String schemaName = schema.getName();
		
		OlapLoggers.BACKUP.info("[backup] " + tenantInfo + "restoring bridges [" + schemaName + "] [" + context.getMode() + "]");
		
		try {
			schema.restoreBridges(context);
		} catch (IOException ex) {
			throw new OlapBuilderErrorException(ex, OlapBuilderErrorCode.IO_ERROR, new Serializable[]{"backup" + tenantInfo + " error: could not restore bridges for schema [" + schemaName + "]", ex});
		}
	}
	@Override
	public void restoreFacts(M_RestoreContext context, @Nullable List<OlapRegularCube> cubes) {
		final OlapBuilderContext buildContext = context.getBuildContext();
		final OlapSchema schema = buildContext.getSchema();
		final String schemaName = schema.getName();
		
		OlapLoggers.BACKUP.info("[backup] " + tenantInfo + "restoring facts [" + schemaName + "]");
	
		final List<M_RestorePartition> partitions = context.getRestoringPartitions();
		for (M_RestorePartition partition : partitions) {
			final String cubeName = partition.getCubeName();
			// With no cube list the cube is looked up in the schema; otherwise the first cube in
			// the list whose default name matches ignoring case is used.
			final OlapRegularCube sCube = cubes == null ? schema.lookupCubeByName(OlapNameContext.DEFAULT_VALUES, cubeName) : cubes.stream().filter(c -> c.getName(OlapNameContext.DEFAULT_VALUES).equalsIgnoreCase(cubeName)).findFirst().orElse(null);
			if (sCube == null) {
				throw new OlapBuilderErrorException(OlapBuilderErrorCode.IO_ERROR,  "missing cube [" + cubeName + "] schema [" + schema.getName() + "]");
			}
			
			final OlapFactCubeManager facts = sCube.getCubeFactManager();
			final String measureGroupName = partition.getMeasureGroupName();
			final OlapFactMeasureGroupBaseManager sMeasureGroup = facts.getFactManager(measureGroupName);
			
			// Each partition gets its own fact context with a cluster context for its measure
			// group before restorePartition runs.
			final OlapBuilderFactContext factsContext = new OlapBuilderFactContext(buildContext, null, measureGroupName);
			factsContext.createClusterContext(sMeasureGroup);
			
			// Restored with the same ID, stats name, key type and key value that
			// setupPartitionForSave writes.
			sMeasureGroup.restorePartition(factsContext, partition.getID(), partition.getNameForStats(), partition.getKeyColumnType(), partition.getKeyValue());
			
			if (debug_ != null) {
				debug_.registerLoadedPartition(partition.getKeyValue());
			}
		}		
	}
	@Override
	public void restoreFactsContent(M_RestoreContext context) {
		final OlapBuilderContext buildContext = context.getBuildContext();
		final OlapSchema schema = buildContext.getSchema();
		final String schemaName = schema.getName();

		OlapLoggers.BACKUP.info("[backup] " + tenantInfo + "restoring facts content [" + schemaName + "]");
		
		// Fact content is restored by the engine only when the build context has a cluster context
		// reference; otherwise nothing happens.
		final S_BuildSchemaContextRef buildContextRef = buildContext.getClusterContextRef();
		if (buildContextRef != null) { 
			final M_LocalCluster cluster = buildContext.getCluster();
			final N_OlapEngine engine = cluster.getEngine();
			engine.restoreFacts(buildContextRef);
		}
	}
	@Override
	public void restoreIncrLoadSavePoints(M_RestoreContext context, List<IOlapBuilderDataTableDef> allTables) {
		final OlapBuilderContext buildContext = context.getBuildContext();
		final OlapSchema schema = buildContext.getSchema();
		final String schemaName = schema.getName();
		
		OlapLoggers.BACKUP.info("[backup] " + tenantInfo + "restoring incr. load save points facts for schema [" + schemaName + "]");
		try {
			final IncrLoadSavePoints incrLoadSavePoints = schema.getIncrementalLoad();
			if (incrLoadSavePoints != null) {
				incrLoadSavePoints.restore(context.getSavePointsDir(), allTables);
			}
		} catch (IOException ex) {
			throw new OlapBuilderErrorException(ex, OlapBuilderErrorCode.IO_ERROR, new Serializable[]{"could not restore the backup" + tenantInfo, ex});
		}
	
	}
	@Override
	public void restoreCubesUnresolvedRows(final M_RestoreContext context, @Nullable final OlapUnresolvedRowsManager unresolvedRows, final Collection<IOlapBuilderDataTableDef> factsTables) {
		final OlapBuilderContext buildContext = context.getBuildContext();
		final OlapSchema schema = buildContext.getSchema();
		final String schemaName = schema.getName();
		
		OlapLoggers.BACKUP.info("[backup] " + tenantInfo + "restoring unresolved rows for schema [" + schemaName + "]");

		try {
			// A manager passed in by the caller takes priority over the schema's; if both are null
			// the step does nothing.
			final OlapUnresolvedRowsManager uRowsManager = unresolvedRows == null ? schema.getUnresolvedRowsManager() : unresolvedRows;
			if (uRowsManager != null) {
				uRowsManager.restoreCubes(this, context.getCubesUnresolvedRowsDir(), factsTables);
			}
		} catch (IOException ex) {
			throw new OlapBuilderErrorException(ex, OlapBuilderErrorCode.IO_ERROR, new Serializable[]{"could not restore the backup", ex});
		}
	}
	@Override
	public void restoreM2MsUnresolvedRows(final M_RestoreContext context, @Nullable final OlapUnresolvedRowsManager unresolvedRows, final List<IOlapBuilderDataTableDef> factsTables) {
		final OlapBuilderContext buildContext = context.getBuildContext();
		final OlapSchema schema = buildContext.getSchema();
		final String schemaName = schema.getName();

		OlapLoggers.BACKUP.info("[backup] " + tenantInfo + "restoring m2m unresolved rows for schema [" + schemaName + "]");

		try {
			// Same choice of manager as for cube unresolved rows, reading the many-to-many folder
			// instead.
			final OlapUnresolvedRowsManager uRowsManager = unresolvedRows == null ? schema.getUnresolvedRowsManager() : unresolvedRows;
			if (uRowsManager != null) {
				uRowsManager.restoreM2Ms(this, context.getM2MsUnresolvedRowsDir(), factsTables);
			}
		} catch (IOException ex) {
			throw new OlapBuilderErrorException(ex, OlapBuilderErrorCode.IO_ERROR, new Serializable[]{"could not restore the backup", ex});
		}
	}
	@Override
	public File[] restoreActivities(OlapSchema schema) {
		final File backupDir = schema.getBackupDir();
		if (backupDir == null) {
			throw new RuntimeException("internal error: missing backup" + tenantInfo + " directory for schema [" + schema.getName() + "]");
		}
		
		final File[] activities = S_BackupHelper.activities(vfs, backupDir, true);
		return activities;
	}
}
