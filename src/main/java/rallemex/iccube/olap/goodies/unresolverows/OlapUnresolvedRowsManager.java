/*
 * Records fact rows that could not be resolved during a schema build. Rows are grouped per cube
 * and facts pair, or per facts name alone when no cube is given (the m2m side).
 * reportUnresolvedRow sends each row either to a kept holder, which stores it for later
 * reprocessing, or to an ignored holder, which only receives the partition. The facts'
 * unresolved-rows behavior picks between the two. A kept holder that reaches maxRowCount is moved
 * to the ignored map and an error is raised. onIncrLoadNewMembers, the requires checks and the
 * drain methods form the incremental-load cycle, save and restore persist each side to its own
 * backup file, and adopt1 followed by adopt2 swap in rows held by another manager.
 */
package rallemex.iccube.olap.goodies.unresolverows;

import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.OlapBuilderLoadEntityContext;
import rallemex.iccube.builder.datasource.buffer.OlapBuilderBufferDataTable;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.cluster.master.backup.save.M_DefaultBackupManager;
import rallemex.iccube.cluster.master.local.facts.M_FactsLocalMeasureGroupManager;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;
import rallemex.iccube.cluster.shared.backup.S_BackupOutputStream;
import rallemex.iccube.enums.OlapUnresolvedRowsBehavior;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.cube.OlapRegularCube;
import rallemex.iccube.olap.facts.OlapFactMeasureGroupBaseManager;
import rallemex.iccube.olap.goodies.incrload.IncrLoadUnresolvedRows;
import rallemex.iccube.olap.goodies.incrload.IncrLoadUnresolvedRowsM2Ms;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class OlapUnresolvedRowsManager {
    private final String schemaName;
    /**
     * Limit checked against a kept holder's getActualRowsCount before each kept report. With 1000,
     * a report that finds 1000 actual rows already stored is refused, and the holder is moved to
     * the ignored map instead of taking the row.
     */
    private final int maxRowCount;
    /**
     * Used only as a monitor. It guards the four maps and two flags in the reporting, counting,
     * draining, saving and unloading methods.
     */
    private final Object globalLOCK = new ArrayList<>();

    /**
     * Set by onIncrLoadNewMembers and cleared when the matching kept map is drained. Processing is
     * reported as required only when the flag is set and the kept map is not empty.
     */
    private final AtomicBoolean cubesHasNewMembers = new AtomicBoolean(false);
    private final AtomicBoolean m2msHasNewMembers = new AtomicBoolean(false);

    /**
     * Cube-side holders that store row content, keyed by cube name and facts name. The key is the
     * same pair used by the statistics and unload lookups.
     */
    private final Map<OlapUnresolvedRowsKey, OlapInMemoryUnresolvedRows> cubesKeptRowsByFacts = new HashMap<>();
    /**
     * Cube-side holders fed with a null row on each report. They are also where kept holders land
     * after hitting maxRowCount.
     */
    private final Map<OlapUnresolvedRowsKey, OlapIgnoredUnresolvedRows> cubesIgnoredRowsByFacts = new HashMap<>();

    /**
     * M2m-side holders have no cube, so they are keyed by facts name alone. Two facts sharing a
     * name share one holder.
     */
    private final Map<String, OlapInMemoryUnresolvedRows> m2msKeptRowsByFacts = new HashMap<>();
    private final Map<String, OlapIgnoredUnresolvedRows> m2msIgnoredRowsByFacts = new HashMap<>();

    public OlapUnresolvedRowsManager(String schemaName, int maxRowCount) {
        this.schemaName = schemaName;
        this.maxRowCount = maxRowCount;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public int getMaxRowCount() {
        return maxRowCount;
    }

    /**
     * Adds getRowCount of every kept and ignored holder whose key names this cube. For example,
     * kept holders with 3 and 4 rows plus an ignored holder with 5 give 12. A cube with no entries
     * gives 0.
     */
    public int getTotalUnresolvedRowsCount(String cube) {
        synchronized (this.globalLOCK) {
            int count = 0;

            for (Map.Entry<OlapUnresolvedRowsKey, OlapInMemoryUnresolvedRows> entry : this.cubesKeptRowsByFacts.entrySet()) {
                OlapUnresolvedRowsKey key = entry.getKey();
                if (key.getCube().equals(cube)) {
                    OlapInMemoryUnresolvedRows rows = entry.getValue();
                    count += rows.getRowCount();
                }
            }

            for (Map.Entry<OlapUnresolvedRowsKey, OlapIgnoredUnresolvedRows> entry : this.cubesIgnoredRowsByFacts.entrySet()) {
                OlapUnresolvedRowsKey key = entry.getKey();
                if (key.getCube().equals(cube)) {
                    OlapIgnoredUnresolvedRows rows = entry.getValue();
                    count += rows.getRowCount();
                }
            }

            return count;
        }
    }

    /**
     * Counts only kept holders and uses getActualRowsCount, the same figure compared with
     * maxRowCount. Rows held in ignored holders are not counted here.
     */
    public int getTotalActualUnresolvedRowsCount(String cube) {
        synchronized (this.globalLOCK) {
            int count = 0;

            for (Map.Entry<OlapUnresolvedRowsKey, OlapInMemoryUnresolvedRows> entry : this.cubesKeptRowsByFacts.entrySet()) {
                OlapUnresolvedRowsKey key = entry.getKey();
                if (key.getCube().equals(cube)) {
                    OlapInMemoryUnresolvedRows rows = entry.getValue();
                    count += rows.getActualRowsCount();
                }
            }

            return count;
        }
    }

    /**
     * Single entry point for a failed row. A non-null cube selects the cube maps and a null cube
     * selects the m2m maps. In both cases the facts behavior picks keeping or ignoring.
     */
    public void reportUnresolvedRow(OlapBuilderContext context,
                                    @Nullable OlapCube cube,
                                    IOlapBuilderBaseFactsDef facts,
                                    IOlapBuilderTabularDataDef tabularData,
                                    @Nullable IOlapBuilderTablePartitionKey partition,
                                    IOlapBuilderTableRow row) {
        String factsId = facts.getDataView().getId();
        String tableId = tabularData.getId();
        // The row's table must be the facts' own data view. A mismatch is an internal error and is
        // thrown before any map is touched.
        if (!factsId.equals(tableId)) {
            throw new RuntimeException("internal error : inconsistent facts table [" + factsId + "][" + tableId + "]");
        }

        // isProcessUnresolvedRows true means the row is stored for reprocessing. False means only
        // the partition is passed to an ignored holder.
        final OlapUnresolvedRowsBehavior behavior = facts.getUnresolvedRowsBehavior();

        if (cube != null) {
            if (behavior.isProcessUnresolvedRows()) {
                this.reportCubesUnresolvedRowForKeeping(context, cube, facts, tabularData, partition, row);
            } else {
                this.reportCubesUnresolvedRowForIgnoring(cube, facts, partition);
            }
        } else {
            if (behavior.isProcessUnresolvedRows()) {
                this.reportM2MsUnresolvedRowForKeeping(context, facts, tabularData, partition, row);
            } else {
                this.reportM2MsUnresolvedRowForIgnoring(facts, partition);
            }
        }
    }

    /**
     * Runs fully under globalLOCK, so the limit check, the possible move to the ignored map and
     * the store happen as one step for concurrent reporters.
     */
    private void reportCubesUnresolvedRowForKeeping(OlapBuilderContext context,
                                                    OlapCube cube,
                                                    IOlapBuilderBaseFactsDef facts,
                                                    IOlapBuilderTabularDataDef tabularData,
                                                    @Nullable IOlapBuilderTablePartitionKey partition,
                                                    IOlapBuilderTableRow row) {
        synchronized (this.globalLOCK) {
            // getNameX is the cube name used in every cube-side key of this class, so reports,
            // statistics and unloads find the same entry.
            OlapUnresolvedRowsKey key = new OlapUnresolvedRowsKey(cube.getNameX(), facts.getName());
            OlapInMemoryUnresolvedRows keptRows = this.getOrCreateCubesKeptRows(key, tabularData);

            // The check comes before the store, so the row that hits the limit is not kept. After
            // the move, a later report for the same key finds no kept holder and starts a new
            // empty one.
            if (keptRows.getActualRowsCount() >= this.maxRowCount) {
                Logger logger = context.getLoggers().builderFacts();
                logger.error("Max. unresolved rows count reached for facts [" + facts.getName() + "] : " + this.maxRowCount);

                // send to ignore rows
                this.cubesKeptRowsByFacts.remove(key);
                // asIgnoredUnresolvedRows turns the full kept holder into its ignored form. That
                // form is what saveCubes later writes under the ignored section.
                this.cubesIgnoredRowsByFacts.put(key, keptRows.asIgnoredUnresolvedRows());

                // The exception leaves the synchronized block and releases the lock. The move
                // above is already done, so the state stays consistent for the caller that handles
                // the error.
                throw new OlapBuilderErrorException(OlapBuilderErrorCode.UNRESOLVED_ROWS_MAX,
                        facts.getName(), this.maxRowCount);
            }

            // Below the limit, so the row and its partition (possibly null) are stored.
            keptRows.reportUnresolvedRow(partition, row);
        }
    }

    private OlapInMemoryUnresolvedRows getOrCreateCubesKeptRows(OlapUnresolvedRowsKey key,
                                                                IOlapBuilderTabularDataDef tabularData) {
        // The tabularData of the first report for a key fixes the holder's table, and later
        // reports reuse it. That table's id is what saveCubes writes and what restoreCubesKeptRows
        // must find again.
        OlapInMemoryUnresolvedRows keptRows = this.cubesKeptRowsByFacts.computeIfAbsent(
                key,
                k -> new OlapInMemoryUnresolvedRows(tabularData));

        return keptRows;
    }

    /**
     * No limit is checked on this path, so an ignored holder takes every report for its key. No
     * row content is passed, only the partition.
     */
    protected void reportCubesUnresolvedRowForIgnoring(OlapCube cube,
                                                       IOlapBuilderBaseFactsDef facts,
                                                       @Nullable IOlapBuilderTablePartitionKey partition) {
        synchronized (this.globalLOCK) {
            OlapUnresolvedRowsKey key = new OlapUnresolvedRowsKey(cube.getNameX(), facts.getName());
            OlapIgnoredUnresolvedRows ignoredRows = this.getOrCreateCubesIgnoredRows(key);
            ignoredRows.reportUnresolvedRow(partition, null);
        }
    }

    private OlapIgnoredUnresolvedRows getOrCreateCubesIgnoredRows(OlapUnresolvedRowsKey key) {
        OlapIgnoredUnresolvedRows ignoredRows = this.cubesIgnoredRowsByFacts.computeIfAbsent(
                key,
                k -> new OlapIgnoredUnresolvedRows());

        return ignoredRows;
    }

    /**
     * Same steps as the cube-side keeping path, but the key is the facts name alone and the error
     * message names the m2m.
     */
    private void reportM2MsUnresolvedRowForKeeping(OlapBuilderContext context,
                                                   IOlapBuilderBaseFactsDef facts,
                                                   IOlapBuilderTabularDataDef tabularData,
                                                   @Nullable IOlapBuilderTablePartitionKey partition,
                                                   IOlapBuilderTableRow row) {
        synchronized (this.globalLOCK) {
            String key = facts.getName();
            OlapInMemoryUnresolvedRows keptRows = this.getOrCreateM2MsKeptRows(key, tabularData);

            // Same cap as the cube side. The holder moves to the m2m ignored map and the current
            // row is dropped before the error is thrown.
            if (keptRows.getActualRowsCount() >= this.maxRowCount) {
                Logger logger = context.getLoggers().builderFacts();
                logger.error("Max. unresolved rows count reached for m2m [" + facts.getName() + "] : " + this.maxRowCount);

                // send to ignore rows
                this.m2msKeptRowsByFacts.remove(key);
                this.m2msIgnoredRowsByFacts.put(key, keptRows.asIgnoredUnresolvedRows());

                throw new OlapBuilderErrorException(
                        OlapBuilderErrorCode.UNRESOLVED_ROWS_MAX,
                        facts.getName(), this.maxRowCount);
            }

            keptRows.reportUnresolvedRow(partition, row);
        }
    }

    private OlapInMemoryUnresolvedRows getOrCreateM2MsKeptRows(String key,
                                                               IOlapBuilderTabularDataDef tabularData) {
        OlapInMemoryUnresolvedRows keptRows = this.m2msKeptRowsByFacts.computeIfAbsent(
                key,
                k -> new OlapInMemoryUnresolvedRows(tabularData));

        return keptRows;
    }

    /**
     * M2m ignored path. There is no limit, and a null row is passed just as on the cube side.
     */
    private void reportM2MsUnresolvedRowForIgnoring(IOlapBuilderBaseFactsDef facts,
                                                    @Nullable IOlapBuilderTablePartitionKey partition) {
        synchronized (this.globalLOCK) {
            String key = facts.getName();
            OlapIgnoredUnresolvedRows ignoredRows = this.getOrCreateM2MsIgnoredRows(key);
            ignoredRows.reportUnresolvedRow(partition, null);
        }
    }

    private OlapIgnoredUnresolvedRows getOrCreateM2MsIgnoredRows(String key) {
        OlapIgnoredUnresolvedRows ignoredRows = this.m2msIgnoredRowsByFacts.computeIfAbsent(
                key,
                k -> new OlapIgnoredUnresolvedRows());

        return ignoredRows;
    }

    /**
     * Sets both flags together under the lock, so after new members arrive each side reports
     * processing as required if it still holds kept rows.
     */
    public void onIncrLoadNewMembers() {
        synchronized (this.globalLOCK) {
            this.cubesHasNewMembers.set(true);
            this.m2msHasNewMembers.set(true);
        }
    }

    /**
     * True only when there are cube-side kept rows and new members have been flagged since the
     * last drain. Ignored holders never make processing required.
     */
    public boolean requiresCubesRowsProcessing(OlapBuilderContext context) {
        Logger logger = context.getLoggers().builder();
        synchronized (this.globalLOCK) {
            // The emptiness test comes first, so with no kept rows the flag is neither read nor
            // changed.
            if (this.cubesKeptRowsByFacts.isEmpty()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("[u-rows] processing not required (empty)");
                }
                return false;
            }

            if (this.cubesHasNewMembers.get() == false) {
                if (logger.isDebugEnabled()) {
                    logger.debug("[u-rows] processing not required (no new members)");
                }
                return false;
            }

            return true;
        }
    }

    /**
     * Same test for the m2m side. It logs through the static builder logger because no context is
     * passed in.
     */
    public boolean requiresM2MsRowsProcessing() {
        synchronized (this.globalLOCK) {
            if (this.m2msKeptRowsByFacts.isEmpty()) {
                if (OlapLoggers.BUILDER.isDebugEnabled()) {
                    OlapLoggers.BUILDER.debug("[u-rows] processing not required (empty)");
                }
                return false;
            }

            if (this.m2msHasNewMembers.get() == false) {
                if (OlapLoggers.BUILDER.isDebugEnabled()) {
                    OlapLoggers.BUILDER.debug("[u-rows] processing not required (no new members)");
                }
                return false;
            }

            return true;
        }
    }

    /**
     * Drains the cube-side kept rows. Each holder is turned into one whole-table buffer plus
     * per-partition buffers and wrapped with its key. The kept map is then cleared and the flag
     * reset, so each kept row is handed out once.
     */
    public Map<OlapUnresolvedRowsKey, IncrLoadUnresolvedRows> getCubesUnresolvedRowsForProcessing() {
        Map<OlapUnresolvedRowsKey, IncrLoadUnresolvedRows> uRowsByCubeFacts = new HashMap<>();

        synchronized (this.globalLOCK) {
            for (Map.Entry<OlapUnresolvedRowsKey, OlapInMemoryUnresolvedRows> entry : this.cubesKeptRowsByFacts.entrySet()) {
                OlapUnresolvedRowsKey key = entry.getKey();
                OlapInMemoryUnresolvedRows uRows = entry.getValue();

                // Both views of the same holder are built before the map is cleared, while the
                // holder is still reachable.
                OlapBuilderBufferDataTable uRowsAsTable = uRows.asTableForIncrLoadProcessing();
                Map<IOlapBuilderTablePartitionKey, OlapBuilderBufferDataTable> uRowsAsTables = uRows.asPartitionTablesForIncrLoadProcessing();

                uRowsByCubeFacts.put(key,
                        new IncrLoadUnresolvedRows(key, uRowsAsTable, uRowsAsTables));
            }

            // Clearing inside the same lock means rows reported after this point go into fresh
            // holders and are not lost between the copy and the clear. The ignored map is left
            // untouched.
            this.cubesKeptRowsByFacts.clear();
            this.cubesHasNewMembers.set(false);
        }

        // A new map is returned, so the caller owns it and later reports do not change it.
        return uRowsByCubeFacts;
    }

    /**
     * M2m counterpart of the cube drain, keyed by facts name. It clears the m2m kept map and
     * resets only the m2m flag.
     */
    public Map<String, IncrLoadUnresolvedRowsM2Ms> getM2MsUnresolvedRowsForProcessing() {
        Map<String, IncrLoadUnresolvedRowsM2Ms> uRowsByCubeFacts = new HashMap<>();

        synchronized (this.globalLOCK) {
            for (Map.Entry<String, OlapInMemoryUnresolvedRows> entry : this.m2msKeptRowsByFacts.entrySet()) {
                String key = entry.getKey();
                OlapInMemoryUnresolvedRows uRows = entry.getValue();

                OlapBuilderBufferDataTable uRowsAsTable = uRows.asTableForIncrLoadProcessing();
                Map<IOlapBuilderTablePartitionKey, OlapBuilderBufferDataTable> uRowsAsTables = uRows.asPartitionTablesForIncrLoadProcessing();

                uRowsByCubeFacts.put(key,
                        new IncrLoadUnresolvedRowsM2Ms(key, uRowsAsTable, uRowsAsTables));
            }

            this.m2msKeptRowsByFacts.clear();
            this.m2msHasNewMembers.set(false);
        }

        return uRowsByCubeFacts;
    }

    /**
     * The kept holder wins when present, then the ignored holder, then 0. The key is built outside
     * the lock because it depends only on the arguments.
     */
    public int getCubesUnresolvedRowsCountForStatistics(OlapCube cube, IOlapBuilderBaseFactsDef factsDefinition) {
        OlapUnresolvedRowsKey key = new OlapUnresolvedRowsKey(cube.getNameX(), factsDefinition.getName());

        synchronized (this.globalLOCK) {
            OlapInMemoryUnresolvedRows rows = this.cubesKeptRowsByFacts.get(key);
            if (rows != null) {
                return rows.getRowCount();
            }

            OlapIgnoredUnresolvedRows ignoredRows = this.cubesIgnoredRowsByFacts.get(key);
            if (ignoredRows != null) {
                return ignoredRows.getRowCount();
            }

            return 0;
        }
    }

    /**
     * Same lookup order as the count method, returning the holder's sizeOf figure, or 0L when
     * neither map has the key.
     */
    public long getCubesUnresolvedRowsRamSizeForStatistics(OlapCube cube, IOlapBuilderBaseFactsDef factsDefinition) {
        OlapUnresolvedRowsKey key = new OlapUnresolvedRowsKey(cube.getNameX(), factsDefinition.getName());

        synchronized (this.globalLOCK) {
            OlapInMemoryUnresolvedRows rows = this.cubesKeptRowsByFacts.get(key);
            if (rows != null) {
                return rows.sizeOf();
            }

            OlapIgnoredUnresolvedRows ignoredRows = this.cubesIgnoredRowsByFacts.get(key);
            if (ignoredRows != null) {
                return ignoredRows.sizeOf();
            }

            return 0L;
        }
    }

    /**
     * M2m row count by facts name: kept first, then ignored, else 0.
     */
    public int getM2MsUnresolvedRowsCountForStatistics(IOlapBuilderBaseFactsDef factsDefinition) {
        String key = factsDefinition.getName();

        synchronized (this.globalLOCK) {
            OlapInMemoryUnresolvedRows rows = this.m2msKeptRowsByFacts.get(key);
            if (rows != null) {
                return rows.getRowCount();
            }

            OlapIgnoredUnresolvedRows ignoredRows = this.m2msIgnoredRowsByFacts.get(key);
            if (ignoredRows != null) {
                return ignoredRows.getRowCount();
            }

            return 0;
        }
    }

    /**
     * M2m size by facts name: kept first, then ignored, else 0L.
     */
    public long getM2MsUnresolvedRowsRamSizeForStatistics(IOlapBuilderBaseFactsDef factsDefinition) {
        String key = factsDefinition.getName();

        synchronized (this.globalLOCK) {
            OlapInMemoryUnresolvedRows rows = this.m2msKeptRowsByFacts.get(key);
            if (rows != null) {
                return rows.sizeOf();
            }

            OlapIgnoredUnresolvedRows ignoredRows = this.m2msIgnoredRowsByFacts.get(key);
            if (ignoredRows != null) {
                return ignoredRows.sizeOf();
            }

            return 0L;
        }
    }

    /**
     * Writes the cube side to rows.icc-data. The layout is an int count of ignored entries, each
     * as cube and facts strings plus the holder's own bytes. Then comes an int count of kept
     * entries, each as cube, facts and table id strings plus the holder's bytes. restoreCubes
     * reads the same order back.
     */
    public void saveCubes(M_DefaultBackupManager backupManager,
                          File dir) throws IOException {

        OlapLoggers.BACKUP.info("[backup] saving unresolved rows [" + this.cubesIgnoredRowsByFacts.size() + "/" + this.cubesKeptRowsByFacts.size() + "] for schema [" + this.schemaName + "]");

        S_BackupOutputStream out = null;
        DataOutputStream dOut = null;
        try {
            out = new S_BackupOutputStream(backupManager.getConfiguration(), new File(dir, "rows.icc-data"));
            dOut = new DataOutputStream(out);

            // The lock covers all the writing, so both sections come from one snapshot of the
            // maps.
            synchronized (this.globalLOCK) {
                dOut.writeInt(this.cubesIgnoredRowsByFacts.size());

                for (Map.Entry<OlapUnresolvedRowsKey, OlapIgnoredUnresolvedRows> entry : this.cubesIgnoredRowsByFacts.entrySet()) {
                    OlapUnresolvedRowsKey key = entry.getKey();
                    String cube = key.getCube();
                    String facts = key.getFacts();
                    // writeUTF writes a two-byte length followed by modified UTF-8 and throws
                    // UTFDataFormatException for an encoded string over 65535 bytes.
                    dOut.writeUTF(cube);
                    dOut.writeUTF(facts);

                    OlapIgnoredUnresolvedRows rows = entry.getValue();
                    rows.save(dOut);
                }

                dOut.writeInt(this.cubesKeptRowsByFacts.size());

                for (Map.Entry<OlapUnresolvedRowsKey, OlapInMemoryUnresolvedRows> entry : this.cubesKeptRowsByFacts.entrySet()) {
                    OlapUnresolvedRowsKey key = entry.getKey();
                    String cube = key.getCube();
                    String facts = key.getFacts();
                    dOut.writeUTF(cube);
                    dOut.writeUTF(facts);

                    OlapInMemoryUnresolvedRows rows = entry.getValue();
                    // The table id is stored ahead of the holder so restore can rebuild the holder
                    // against the matching table definition before reading its rows.
                    dOut.writeUTF(rows.getTable().getId());
                    rows.save(dOut);
                }

                // Pushes everything written through dOut down to out before sync is called.
                dOut.flush();
            }
            // sync runs only after every byte has been written. The finally block closes out
            // whether writing succeeded or failed, and closeQuietly hides errors raised by the
            // close itself.
            out.sync();
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * M2m counterpart written to urows.icc-data. Each entry carries a single facts-name key
     * instead of cube and facts, with the same ignored-then-kept order and the table id before
     * kept holders.
     */
    public void saveM2Ms(M_DefaultBackupManager backupManager,
                         File dir) throws IOException {

        OlapLoggers.BACKUP.info("[backup] saving m2m unresolved rows [" + this.m2msIgnoredRowsByFacts.size() + "/" + this.m2msKeptRowsByFacts.size() + "] for schema [" + this.schemaName + "]");

        S_BackupOutputStream out = null;
        DataOutputStream dOut = null;
        try {
            out = new S_BackupOutputStream(backupManager.getConfiguration(), new File(dir, "urows.icc-data"));
            dOut = new DataOutputStream(out);

            synchronized (this.globalLOCK) {
                dOut.writeInt(this.m2msIgnoredRowsByFacts.size());

                for (Map.Entry<String, OlapIgnoredUnresolvedRows> entry : this.m2msIgnoredRowsByFacts.entrySet()) {
                    String key = entry.getKey();
                    dOut.writeUTF(key);

                    OlapIgnoredUnresolvedRows rows = entry.getValue();
                    rows.save(dOut);
                }

                dOut.writeInt(this.m2msKeptRowsByFacts.size());

                for (Map.Entry<String, OlapInMemoryUnresolvedRows> entry : this.m2msKeptRowsByFacts.entrySet()) {
                    String key = entry.getKey();
                    dOut.writeUTF(key);

                    OlapInMemoryUnresolvedRows rows = entry.getValue();
                    dOut.writeUTF(rows.getTable().getId());
                    rows.save(dOut);
                }

                dOut.flush();
            }
            out.sync();
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * Reads rows.icc-data in the order saveCubes wrote it: ignored section first, then kept
     * section. Restored entries are put into the existing maps, and a key already present is
     * replaced.
     */
    public void restoreCubes(M_DefaultBackupManager backupManager,
                             File dir,
                             Collection<IOlapBuilderDataTableDef> factsTables) throws IOException {

        // Lookup from table id to definition for the kept section. If two definitions share an id,
        // the later one in the collection wins.
        Map<String, IOlapBuilderDataTableDef> tables = new HashMap<>();
        for (IOlapBuilderDataTableDef factsTable : factsTables) {
            tables.put(factsTable.getId(), factsTable);
        }

        DataInputStream in = null;
        try {
            S_BackupInputStream fileIn = new S_BackupInputStream(backupManager.getConfiguration(), new File(dir, "rows.icc-data"));

            in = new DataInputStream(fileIn);

            this.restoreCubesIgnoredRows(in);
            this.restoreCubesKeptRows(in, tables);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Ignored holders need no table definition, so each entry is just the key strings followed by
     * the holder's bytes.
     */
    private void restoreCubesIgnoredRows(DataInputStream in) throws IOException {
        int count = in.readInt();

        for (int ii = 0; ii < count; ii++) {
            String cube = in.readUTF();
            String facts = in.readUTF();
            OlapUnresolvedRowsKey key = new OlapUnresolvedRowsKey(cube, facts);
            OlapIgnoredUnresolvedRows rows = new OlapIgnoredUnresolvedRows();
            rows.restore(in);
            this.cubesIgnoredRowsByFacts.put(key, rows);
        }
    }

    private void restoreCubesKeptRows(DataInputStream in,
                                      Map<String, IOlapBuilderDataTableDef> tables) throws IOException {

        int count = in.readInt();

        for (int ii = 0; ii < count; ii++) {
            String cube = in.readUTF();
            String facts = in.readUTF();
            String tableId = in.readUTF();

            // An id with no matching definition stops the restore with an IOException. Entries
            // read before it stay in the maps and the rest of the file is not read.
            IOlapBuilderDataTableDef table = tables.get(tableId);
            if (table == null) {
                throw new IOException("missing table [" + tableId + "]");
            }

            OlapUnresolvedRowsKey key = new OlapUnresolvedRowsKey(cube, facts);
            OlapInMemoryUnresolvedRows keptRows = new OlapInMemoryUnresolvedRows(table);
            keptRows.restore(in);
            this.cubesKeptRowsByFacts.put(key, keptRows);
        }
    }

    /**
     * M2m counterpart reading urows.icc-data. When that file does not exist it returns without
     * touching any map; the finally block then has a null stream, which closeQuietly accepts.
     */
    public void restoreM2Ms(M_DefaultBackupManager backupManager,
                            File dir,
                            List<IOlapBuilderDataTableDef> factsTables) throws IOException {

        Map<String, IOlapBuilderDataTableDef> tables = new HashMap<>();
        for (IOlapBuilderDataTableDef factsTable : factsTables) {
            tables.put(factsTable.getId(), factsTable);
        }

        DataInputStream in = null;
        try {
            File file = new File(dir, "urows.icc-data");
            if (file.exists() == false) {
                return;
            }

            S_BackupInputStream fileIn = new S_BackupInputStream(backupManager.getConfiguration(), file);

            in = new DataInputStream(fileIn);

            this.restoreM2MsIgnoredRows(in);
            this.restoreM2MsKeptRows(in, tables);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Reads the count, then for each entry a facts-name key and the holder's bytes, mirroring the
     * first section of saveM2Ms.
     */
    private void restoreM2MsIgnoredRows(DataInputStream in) throws IOException {
        final int count = in.readInt();

        for (int ii = 0; ii < count; ii++) {
            final String key = in.readUTF();
            OlapIgnoredUnresolvedRows rows = new OlapIgnoredUnresolvedRows();
            rows.restore(in);
            this.m2msIgnoredRowsByFacts.put(key, rows);
        }
    }

    /**
     * Reads key and table id before the holder bytes, mirroring the second section of saveM2Ms. An
     * unknown table id aborts with an IOException.
     */
    private void restoreM2MsKeptRows(DataInputStream in,
                                     Map<String, IOlapBuilderDataTableDef> tables) throws IOException {

        int count = in.readInt();

        for (int ii = 0; ii < count; ii++) {
            final String key = in.readUTF();
            final String tableId = in.readUTF();

            final IOlapBuilderDataTableDef table = tables.get(tableId);
            if (table == null) {
                throw new IOException("missing table [" + tableId + "]");
            }

            final OlapInMemoryUnresolvedRows keptRows = new OlapInMemoryUnresolvedRows(table);
            keptRows.restore(in);
            this.m2msKeptRowsByFacts.put(key, keptRows);
        }
    }

    /**
     * Asks the kept holder, and then the ignored holder, for this cube and measure group to drop
     * the listed partitions. The result is the ignored holder's answer when one exists, otherwise
     * the kept holder's answer, otherwise false.
     */
    public boolean unloadPartitions(OlapRegularCube cube,
                                    OlapFactMeasureGroupBaseManager measureGroup,
                                    List<String> partitionKeys) {
        synchronized (this.globalLOCK) {
            boolean unloaded = false;

            // The measure group name fills the facts slot of the key, so this finds entries only
            // where that name equals the facts name used at report time.
            OlapUnresolvedRowsKey key = new OlapUnresolvedRowsKey(cube.getNameX(), measureGroup.getMeasureGroupName());

            OlapInMemoryUnresolvedRows rowsK = this.cubesKeptRowsByFacts.get(key);
            if (rowsK != null) {
                OlapLoggers.SCHEMA.debug("[u-rows] schema [" + cube.getSchemaName() + "] cube [" + cube.getNameX() + "] facts [" + measureGroup.getMeasureGroupName() + "] unloading partitions for kept u-rows");
                unloaded = rowsK.unloadPartitions(cube, measureGroup, partitionKeys);
            } else {
                OlapLoggers.SCHEMA.debug("[u-rows] schema [" + cube.getSchemaName() + "] cube [" + cube.getNameX() + "] facts [" + measureGroup.getMeasureGroupName() + "] unloading partitions for kept u-rows (not required)");
            }

            OlapIgnoredUnresolvedRows rowsI = this.cubesIgnoredRowsByFacts.get(key);
            if (rowsI != null) {
                OlapLoggers.SCHEMA.debug("[u-rows] schema [" + cube.getSchemaName() + "] cube [" + cube.getNameX() + "] facts [" + measureGroup.getMeasureGroupName() + "] unloading partitions for ignored u-rows");
                unloaded = rowsI.unloadPartitions(cube, measureGroup, partitionKeys);
            } else {
                OlapLoggers.SCHEMA.debug("[u-rows] schema [" + cube.getSchemaName() + "] cube [" + cube.getNameX() + "] facts [" + measureGroup.getMeasureGroupName() + "] unloading partitions for ignored u-rows (not required)");
            }

            return unloaded;
        }
    }

    /**
     * Same lookup and result rule as unloadPartitions, but each holder gets null instead of a
     * partition key list.
     */
    public boolean unloadTable(OlapRegularCube cube, OlapFactMeasureGroupBaseManager measureGroup) {
        synchronized (this.globalLOCK) {
            boolean unloaded = false;

            OlapUnresolvedRowsKey key = new OlapUnresolvedRowsKey(cube.getNameX(), measureGroup.getMeasureGroupName());

            OlapInMemoryUnresolvedRows rowsK = this.cubesKeptRowsByFacts.get(key);
            if (rowsK != null) {
                OlapLoggers.SCHEMA.debug("[u-rows] schema [" + cube.getSchemaName() + "] cube [" + cube.getNameX() + "] facts [" + measureGroup.getMeasureGroupName() + "] unloading table for kept u-rows");
                unloaded = rowsK.unloadPartitions(cube, measureGroup, null);
            } else {
                OlapLoggers.SCHEMA.debug("[u-rows] schema [" + cube.getSchemaName() + "] cube [" + cube.getNameX() + "] facts [" + measureGroup.getMeasureGroupName() + "] unloading table for kept u-rows (not required)");
            }

            OlapIgnoredUnresolvedRows rowsI = this.cubesIgnoredRowsByFacts.get(key);
            if (rowsI != null) {
                OlapLoggers.SCHEMA.debug("[u-rows] schema [" + cube.getSchemaName() + "] cube [" + cube.getNameX() + "] facts [" + measureGroup.getMeasureGroupName() + "] unloading table for ignored u-rows");
                unloaded = rowsI.unloadPartitions(cube, measureGroup, null);
            } else {
                OlapLoggers.SCHEMA.debug("[u-rows] schema [" + cube.getSchemaName() + "] cube [" + cube.getNameX() + "] facts [" + measureGroup.getMeasureGroupName() + "] unloading table for ignored u-rows (not required)");
            }

            return unloaded;
        }
    }

    /**
     * Calls unloadMeasureGroup on the kept and ignored holders of this cube and measure group. The
     * entries stay in both maps. This method does not take globalLOCK.
     */
    public void adoptRemoveMeasureGroup(OlapBuilderLoadEntityContext context,
                                        OlapBuilderContext bContext,
                                        Logger schemaLogger,
                                        OlapUnresolvedRowsManager loadedUnresolvedRows,
                                        M_FactsLocalMeasureGroupManager measureGroup) {
        OlapCube cube = measureGroup.getCube();
        OlapUnresolvedRowsKey key = new OlapUnresolvedRowsKey(cube.getNameX(), measureGroup.getMeasureGroupName());

        OlapInMemoryUnresolvedRows rowsK = this.cubesKeptRowsByFacts.get(key);
        if (rowsK != null) {
            OlapLoggers.SCHEMA.debug("[u-rows] schema [" + cube.getSchemaName() + "] cube [" + cube.getNameX() + "] unloading facts [" + measureGroup.getMeasureGroupName() + "] unloading table for kept u-rows");
            rowsK.unloadMeasureGroup(cube, measureGroup);
        } else {
            OlapLoggers.SCHEMA.debug("[u-rows] schema [" + cube.getSchemaName() + "] cube [" + cube.getNameX() + "] unloading facts [" + measureGroup.getMeasureGroupName() + "] unloading table for kept u-rows (not required)");
        }

        OlapIgnoredUnresolvedRows rowsI = this.cubesIgnoredRowsByFacts.get(key);
        if (rowsI != null) {
            OlapLoggers.SCHEMA.debug("[u-rows] schema [" + cube.getSchemaName() + "] cube [" + cube.getNameX() + "] unloading facts [" + measureGroup.getMeasureGroupName() + "] unloading table for ignored u-rows");
            rowsI.unloadMeasureGroup(cube, measureGroup);
        } else {
            OlapLoggers.SCHEMA.debug("[u-rows] schema [" + cube.getSchemaName() + "] cube [" + cube.getNameX() + "] unloading facts [" + measureGroup.getMeasureGroupName() + "] unloading table for ignored u-rows (not required)");
        }
    }


    /**
     * First adoption phase. A partition key selects the partition path, and null selects the
     * whole-table path.
     */
    public void adopt1(OlapBuilderLoadEntityContext context,
                       OlapBuilderContext bContext,
                       Logger schemaLogger,
                       OlapUnresolvedRowsManager loadedUnresolvedRows,
                       M_FactsLocalMeasureGroupManager measureGroup,
                       @Nullable IOlapBuilderTablePartitionKey tablePartitionKey) {
        if (tablePartitionKey != null) {
            this.adoptForPartition1(context, bContext, schemaLogger, loadedUnresolvedRows, measureGroup, tablePartitionKey);
        } else {
            this.adoptForTable1(context, bContext, schemaLogger, loadedUnresolvedRows, measureGroup);
        }
    }

    /**
     * Only regular cubes are handled; any other cube type is logged at info level and skipped. For
     * a regular cube, this manager's rows for the partition are unloaded first, then a command is
     * registered on the context naming that partition.
     */
    private void adoptForPartition1(OlapBuilderLoadEntityContext context,
                                    OlapBuilderContext bContext,
                                    Logger schemaLogger,
                                    OlapUnresolvedRowsManager loadedUnresolvedRows,
                                    M_FactsLocalMeasureGroupManager measureGroup,
                                    IOlapBuilderTablePartitionKey tablePartitionKey) {
        if (schemaLogger.isInfoEnabled()) {
            schemaLogger.info("[schema] " + context.commandForLogsAndErrors() + " facts [" + measureGroup.getMeasureGroupName() + "] manager adopting (1) table partition [" + tablePartitionKey.getName() + "] u-rows.");
        }

        OlapCube cube = measureGroup.getCube();
        if ((cube instanceof OlapRegularCube) == false) {
            if (schemaLogger.isInfoEnabled()) {
                schemaLogger.info("[schema] " + context.commandForLogsAndErrors() + " facts [" + measureGroup.getMeasureGroupName() + "] manager adopting (1) table partition [" + tablePartitionKey.getName() + "] u-rows - ignored for cube [" + cube.getNameX() + "] [" + cube.getClass().getName() + "]");
            }
            return;
        }

        // The holders are matched on the partition's string value, so the key is wrapped as a
        // one-element list of that value.
        List<String> partitionKeys = Collections.singletonList(tablePartitionKey.getStrValue());
        this.unloadPartitions((OlapRegularCube) cube, measureGroup, partitionKeys);
        // The registered cube, measure group and partition key form the triple that adopt2 later
        // reads from each command.
        context.registerUnresolvedRowsCommand((OlapRegularCube) cube, measureGroup, tablePartitionKey);
    }


    /**
     * Whole-table form of the first phase. It unloads everything this manager holds for the
     * measure group and registers a command with a null partition key.
     */
    private void adoptForTable1(OlapBuilderLoadEntityContext context,
                                OlapBuilderContext bContext,
                                Logger schemaLogger,
                                OlapUnresolvedRowsManager loadedUnresolvedRows,
                                M_FactsLocalMeasureGroupManager measureGroup) {
        if (schemaLogger.isInfoEnabled()) {
            schemaLogger.info("[schema] " + context.commandForLogsAndErrors() + " facts [" + measureGroup.getMeasureGroupName() + "] manager adopting (1) u-rows.");
        }

        OlapCube cube = measureGroup.getCube();
        if ((cube instanceof OlapRegularCube) == false) {
            if (schemaLogger.isInfoEnabled()) {
                schemaLogger.info("[schema] " + context.commandForLogsAndErrors() + " facts [" + measureGroup.getMeasureGroupName() + "] manager adopting (1) u-rows - ignored for cube [" + cube.getNameX() + "] [" + cube.getClass().getName() + "]");
            }
            return;
        }

        this.unloadTable((OlapRegularCube) cube, measureGroup);
        // The null partition key is what sends adopt2 down its whole-table branch for this
        // command.
        context.registerUnresolvedRowsCommand((OlapRegularCube) cube, measureGroup, null);
    }


    /**
     * Second adoption phase. For each command it looks up the other manager's kept and ignored
     * holders under the same cube and measure-group key. It calls reportTo on each holder with
     * this manager as the target, passing the command's partition key, or null for the whole
     * table.
     */
    public void adopt2(OlapBuilderLoadEntityContext context,
                       final OlapBuilderContext bContext,
                       final Logger schemaLogger,
                       final OlapUnresolvedRowsManager loadedUnresolvedRows,
                       final List<OlapBuilderLoadEntityContext.URowsCommand> commands) {

        for (OlapBuilderLoadEntityContext.URowsCommand command : commands) {
            if (command.tablePartitionKey != null) {
                if (schemaLogger.isInfoEnabled()) {
                    schemaLogger.info("[schema] " + context.commandForLogsAndErrors() + " facts [" + command.measureGroup.getMeasureGroupName() + "] manager adopting (2) table partition [" + command.tablePartitionKey.getName() + "] u-rows.");
                }

                // The key is rebuilt the same way as in unloadPartitions, so the loaded manager's
                // entry matches the one unloaded here in phase one.
                OlapUnresolvedRowsKey key = new OlapUnresolvedRowsKey(command.cube.getNameX(), command.measureGroup.getMeasureGroupName());

                // The loaded manager's maps are read directly. A missing kept or ignored holder
                // just means nothing of that kind is handed over for the key.
                OlapInMemoryUnresolvedRows loadedKeptRows = loadedUnresolvedRows.cubesKeptRowsByFacts.get(key);
                if (loadedKeptRows != null) {
                    loadedKeptRows.reportTo(context, bContext, schemaLogger, command.cube, command.measureGroup, command.tablePartitionKey, this);
                }

                // Ignored holders are handed over after the kept ones, each through its own
                // reportTo, with the same partition key.
                OlapIgnoredUnresolvedRows loadedIgnoredRows = loadedUnresolvedRows.cubesIgnoredRowsByFacts.get(key);
                if (loadedIgnoredRows != null) {
                    loadedIgnoredRows.reportTo(context, bContext, schemaLogger, command.cube, command.measureGroup, command.tablePartitionKey, this);
                }
            } else {
                if (schemaLogger.isInfoEnabled()) {
                    schemaLogger.info("[schema] " + context.commandForLogsAndErrors() + " facts [" + command.measureGroup.getMeasureGroupName() + "] manager adopting (2) u-rows.");
                }

                OlapUnresolvedRowsKey key = new OlapUnresolvedRowsKey(command.cube.getNameX(), command.measureGroup.getMeasureGroupName());

                // Whole-table branch: the same two lookups, passing null as the partition key to
                // both reportTo calls.
                OlapInMemoryUnresolvedRows loadedKeptRows = loadedUnresolvedRows.cubesKeptRowsByFacts.get(key);
                if (loadedKeptRows != null) {
                    loadedKeptRows.reportTo(context, bContext, schemaLogger, command.cube, command.measureGroup, null, this);
                }

                OlapIgnoredUnresolvedRows loadedIgnoredRows = loadedUnresolvedRows.cubesIgnoredRowsByFacts.get(key);
                if (loadedIgnoredRows != null) {
                    loadedIgnoredRows.reportTo(context, bContext, schemaLogger, command.cube, command.measureGroup, null, this);
                }
            }
        }
    }
}
