/*
 * Keeps one IncrLoadTableSavePoint per data table ID for a schema, plus the manager that limits
 * how often incremental loads run. In the FULL_LOAD phase, onFullLoadStartDataProcessing creates a
 * save point for each non-empty table. addListener then hooks the save points into tables whose
 * strategy loads data on incremental load, and onIncrLoadFinishAllDataProcessing closes out each
 * one. createDataSource rebuilds a data source from the save-point tables and fills in other
 * tables with column-only placeholders. save and restore persist every marker to one file in a
 * directory. Only the manager is held in an AtomicReference; the map and the phase have no
 * locking.
 */
package rallemex.iccube.olap.goodies.incrload;

import rallemex.iccube.builder.OlapBuilderBaseToNoBaseMapper;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.OlapBuilderLoadMeasureGroupContext;
import rallemex.iccube.builder.datasource.buffer.OlapBuilderBufferDataSource;
import rallemex.iccube.builder.datasource.buffer.OlapBuilderFakeDataTable;
import rallemex.iccube.builder.datasource.empty.OlapBuilderEmptyDataTable;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataSource;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.iccube.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.iccube.enums.OlapIncrementalLoadStrategy;
import rallemex.iccube.olap.component.context.IOlapContextLoggers;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.stats.OlapSavePointStats;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class IncrLoadSavePoints {

    /**
     * Swapped by upgradeToRealTime and read by getManager, so callers may see the old or the new
     * manager.
     */
    private final AtomicReference<IncrLoadInstanceManager> manager = new AtomicReference<IncrLoadInstanceManager>();
    private final String schemaName;
    /**
     * Keyed by table ID; HashMap order is unspecified, so save writes entries in any order, and
     * restore finds them again by ID.
     */
    private final Map<String, IncrLoadTableSavePoint> savePoints = new HashMap<String, IncrLoadTableSavePoint>();
    private final OlapBuilderBaseToNoBaseMapper baseMapper;
    private IncrLoadPhase phase;
    /**
     * Set by deActivateIncrLoadOnError and never cleared in this class.
     */
    private boolean deActivatedOnError;

    public IncrLoadSavePoints(IncrLoadInstanceManager manager, String schemaName) {
        this.manager.set(manager);
        this.schemaName = schemaName;
        this.phase = IncrLoadPhase.FULL_LOAD;
        this.baseMapper = new OlapBuilderBaseToNoBaseMapper();
    }

    public long sizeOf() {
        return baseMapper.sizeOf();
    }

    public void upgradeToRealTime() {
        final IncrLoadInstanceManager current = manager.get();
        // Only a limited manager is replaced, and the load timestamps it held are discarded with
        // it.
        if (!current.isRealTime()) {
            manager.set(new IncrLoadRealTimeInstanceManager());
        }
    }

    public IncrLoadInstanceManager getManager() {
        return manager.get();
    }

    public void onFullLoadStartDataProcessing(OlapBuilderContext context, IOlapBuilderDataTableDef table) {
        // Save points are only created while in FULL_LOAD and never for empty tables; a table
        // already present keeps its save point instead of getting a duplicate.
        if (phase == IncrLoadPhase.FULL_LOAD && !(table instanceof OlapBuilderEmptyDataTable)) {
            IncrLoadTableSavePoint savePoint = savePoints.get(table.getId());
            if (savePoint == null) {
                savePoint = new IncrLoadTableSavePoint(table);
                final IOlapContextLoggers loggers = context.getLoggers();
                final Logger logger = loggers.incrLoad();
                if (logger.isDebugEnabled()) {
                    logger.debug("[incr-load] create save point for table [" + table.getName() + "] [" + table.getId() + "]");
                }
                savePoints.put(table.getId(), savePoint);
            }
            // Runs for new and existing save points alike, so every full load restarts the table's
            // save point.
            savePoint.onFullLoadStartDataProcessing(table);
        }
    }

    public void addListener(IOlapBuilderDataTableDef dataTable) {
        final OlapIncrementalLoadStrategy loadStrategy = dataTable.getIncrementalLoadStrategy();
        // A table with no strategy, or one that does not load data on incremental load, gets no
        // listener.
        if (loadStrategy != null && loadStrategy.loadDataOnIncrementalLoad()) {
            // A save point must already exist for the table from the full load, and the table must
            // be an OlapBuilderBaseDataTable for the cast.
            final IncrLoadTableSavePoint savePoint = savePoints.get(dataTable.getId());
            savePoint.addListener((OlapBuilderBaseDataTable) dataTable);
        }
    }

    public void onIncrLoadFinishAllDataProcessing(OlapBuilderContext context) {
        for (IncrLoadTableSavePoint savePoint : savePoints.values()) {
            savePoint.onIncrLoadFinishAllDataProcessing();
        }
        final IOlapContextLoggers loggers = context.getLoggers();
        final Logger logger = loggers.incrLoad();
        debugMarkers(logger, "incr. load processing completed");
    }

    @Nullable
    public IncrLoadTableSavePoint getIncrLoadTableSavePoint(String tableID) {
        return savePoints.get(tableID);
    }

    public OlapBuilderBufferDataSource createDataSource(IOlapBuilderSchemaDef schemaDef) {
        // Save-point tables are added first and take precedence: a schema table with the same ID
        // gets no placeholder, and an ID repeated across data sources is added only once.
        final Set<String> uniqueUUIDs = new HashSet<String>();
        final OlapBuilderBufferDataSource ds = new OlapBuilderBufferDataSource();
        for (IncrLoadTableSavePoint savePoint : savePoints.values()) {
            final OlapBuilderBaseDataTable table = savePoint.getTable();
            ds.addTable(table);
            uniqueUUIDs.add(table.getId());
        }
        final List<IOlapBuilderDataSource> dataSources = schemaDef.getDataSources();
        for (IOlapBuilderDataSource dataSource : dataSources) {
            final List<IOlapBuilderDataTableDef> dataTables = dataSource.getTables();
            for (IOlapBuilderDataTableDef dataTable : dataTables) {
                final String uuid = dataTable.getId();
                if (!uniqueUUIDs.contains(uuid)) {
                    ds.addTable(createFakeTable(dataTable));
                    uniqueUUIDs.add(uuid);
                }
            }
        }
        return ds;
    }

    private static IOlapBuilderDataTableDef createFakeTable(IOlapBuilderDataTableDef original) {
        final String id = original.getId();
        // A table "Sales" becomes "Sales (Fake)", keeping the same ID and columns but no data.
        final String name = original.getName() + " (Fake)";
        final List<IOlapBuilderDataColumnDef> columns = original.getAllColumns();
        return new OlapBuilderFakeDataTable(id, name, columns);
    }

    /**
     * Stops at the first save point with data; with no save points the result is false.
     */
    public boolean hasData() {
        for (IncrLoadTableSavePoint savePoint : savePoints.values()) {
            if (savePoint.hasData()) {
                return true;
            }
        }
        return false;
    }

    public boolean handlesTable(IOlapBuilderDataTableDef dataTable) {
        return savePoints.containsKey(dataTable.getId());
    }

    public IncrLoadPhase getPhase() {
        return phase;
    }

    public void setPhase(IncrLoadPhase phase) {
        this.phase = phase;
    }

    @Nullable
    public Comparable getIncrementalLoadMarker(IOlapBuilderDataTableDef table) {
        final IncrLoadTableSavePoint savePoint = savePoints.get(table.getId());
        if (savePoint == null) {
            return null;
        }
        final Comparable marker = savePoint.getMarker();
        return marker;
    }

    public void removeAllListeners() {
        for (IncrLoadTableSavePoint savePoint : savePoints.values()) {
            final OlapBuilderBaseDataTable table = savePoint.getTable();
            // Listeners and row filters are removed from each save-point table whose table is not
            // null.
            if (table != null) {
                table.clearAllListeners();
                table.clearAllRowFilters();
            }
        }
    }

    public void cleanup() {
        // Listeners are detached from the tables before each save point is cleaned up.
        removeAllListeners();
        for (IncrLoadTableSavePoint savePoint : savePoints.values()) {
            savePoint.cleanup();
        }
    }

    public OlapBuilderBaseToNoBaseMapper getBaseMapper() {
        return baseMapper;
    }

    public void debugMarkers(Logger logger, String step) {
        // The guard avoids building the per-table debug strings when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("[incr-load] markers (" + savePoints.size() + ") on " + step);
            for (IncrLoadTableSavePoint savePoint : savePoints.values()) {
                final OlapBuilderBaseDataTable table = savePoint.getTable();
                final String marker = savePoint.getMarkerDebugInfo();
                logger.debug("[incr-load] save point for table [" + table.getName() + "] [" + table.getId() + "] " + marker);
            }
        }
    }

    public boolean isIncrLoadDeActivatedOnError() {
        return deActivatedOnError;
    }

    public void deActivateIncrLoadOnError() {
        this.deActivatedOnError = true;
    }

    public boolean redefinesTables() {
        for (IncrLoadTableSavePoint savePoint : savePoints.values()) {
            if (savePoint.redefinesTables()) {
                return true;
            }
        }
        return false;
    }

    public void updateIncrLoadSavePoints(OlapBuilderLoadMeasureGroupContext context, IOlapBuilderDataTableDef tableDef, IncrLoadTableSavePoint savePoint) {
        final Logger logger = context.getSchemaLogger();
        final OlapBuilderBaseDataTable savePointTableDef = savePoint.getTable();
        final String tableDefId = tableDef.getId();
        final String savePointTableDefId = savePointTableDef.getId();
        final String tableDefName = tableDef.getName();
        final String savePointTableDefName = savePointTableDef.getName();
        // The save point passed in must describe the same table ID; its marker is merged into the
        // stored save point, which must already exist.
        if (!tableDefId.equals(savePointTableDefId)) {
            throw new RuntimeException("internal error: inconsistent table (" + tableDefName + "/" + savePointTableDefName + ") IDs (" + tableDefId + "/" + savePointTableDefId + ")");
        }
        final IncrLoadTableSavePoint existingSavePoint = savePoints.get(tableDefId);
        if (existingSavePoint == null) {
            throw new RuntimeException("internal error: missing incr. load save point for table (" + tableDefName + "/" + tableDefId + ")");
        }
        if (logger.isInfoEnabled()) {
            logger.info("[schema] " + context.commandForLogsAndErrors() + " update incr. load save point [facts:" + tableDef.getName() + "] " + savePoint.getMarkerDebugInfo());
        }
        existingSavePoint.updateMarker(savePoint);
    }

    public void save(File dir) throws IOException {
        OlapLoggers.BACKUP.info("[backup] saving incr. load save points [" + savePoints.size() + "] for schema [" + schemaName + "]");
        DataOutputStream out = null;
        try {
            // File layout: an int count, then for each entry the table ID as UTF followed by the
            // bytes that saveMarker writes.
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(dir, "save-points.icc-data"))));
            out.writeInt(savePoints.size());
            for (Map.Entry<String, IncrLoadTableSavePoint> entry : savePoints.entrySet()) {
                final IncrLoadTableSavePoint savePoint = entry.getValue();
                final String tableId = entry.getKey();
                OlapLoggers.BACKUP.info("[backup] saving incr. load save point [" + savePoint.getTable().getName() + "] [" + tableId + "]");
                out.writeUTF(tableId);
                savePoint.saveMarker(out);
            }
            out.flush();
            // Closing here lets a flush or close failure surface as IOException; closeQuietly in
            // finally only covers the path where writing failed earlier.
            out.close();
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    public void restore(File dir, List<IOlapBuilderDataTableDef> tables) throws IOException {
        DataInputStream in = null;
        // Reads the layout written by save; each marker must consume exactly its own bytes, since
        // the next table ID follows directly.
        try {
            in = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(dir, "save-points.icc-data"))));
            final int count = in.readInt();
            for (int ii = 0; ii < count; ii++) {
                final String tableId = in.readUTF();
                // An existing save point is reused; otherwise one is built from the given tables,
                // and an unknown ID aborts the restore with IOException after earlier entries have
                // already been restored.
                IncrLoadTableSavePoint savePoint = savePoints.get(tableId);
                if (savePoint == null) {
                    savePoint = createSavePointOnRestore(tables, tableId);
                }
                if (savePoint == null) {
                    throw new IOException("missing save-point for table [" + tableId + "]");
                }
                savePoint.restoreMarker(in);
            }
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    @Nullable
    private IncrLoadTableSavePoint createSavePointOnRestore(List<IOlapBuilderDataTableDef> tables, String tableId) {
        for (IOlapBuilderDataTableDef table : tables) {
            if (table.getId().equals(tableId)) {
                // The caller only reaches here when the ID is absent, so this inserts a new save
                // point and returns it.
                return savePoints.computeIfAbsent(table.getId(), key -> new IncrLoadTableSavePoint(table));
            }
        }
        // The error is logged and null returned, which makes restore throw.
        OlapLoggers.BACKUP.error("[backup] missing save-point table [" + tableId + "]");
        return null;
    }

    @Nullable
    public List<OlapSavePointStats> createStats() {
        final List<OlapSavePointStats> stats = new ArrayList<OlapSavePointStats>();
        for (Map.Entry<String, IncrLoadTableSavePoint> entry : savePoints.entrySet()) {
            final String tableId = entry.getKey();
            final IncrLoadTableSavePoint savePoint = entry.getValue();
            final String marker = savePoint.createStats();
            // Save points without a stats string are left out; the method returns an empty list
            // rather than null when none have one.
            if (marker != null) {
                stats.add(new OlapSavePointStats(tableId, marker));
            }
        }
        return stats;
    }
}
