/*
 * Collects the tables, views, cubes and dimensions of a schema build, indexed by id, and resolves
 * references between them. Unresolved ids and column names are reported to the shared error
 * manager, while a table missing from the solver throws. The add methods must run before any
 * lookup, since every getter only reads the maps they fill. solveReference wraps each container's
 * own resolution in an error context. Afterwards cleanupNotUsedColumns walks the per-table column
 * maps and uses the tracing maps' hit and missed-key records to log, and optionally flag, columns
 * nothing looked up.
 */
package rallemex.iccube.builder;

import rallemex.common.collection.CdCollections;
import rallemex.common.collection.CdTracingMap;
import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.model.def.IOlapBuilderCubeDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataViewDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.iccube.builder.model.def.IOlapBuilderReferenceContainer;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumnRef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.jetbrains.annotations.Nullable;

public class OlapBuilderReferenceSolver {

    /**
     * Every registered tabular data by id. Plain tables, views and dimension internal tables share
     * this one namespace, so a later put with the same id replaces the earlier entry.
     */
    private final CdTracingMap<String, IOlapBuilderTabularDataDef> allTabularData = new CdTracingMap<>();
    private final CdTracingMap<String, IOlapBuilderCubeDef> cubeMap = new CdTracingMap<>();
    /**
     * Selected columns by name for each table, keyed by the table object itself; only tables
     * registered through add or addWithColumnsSetup get an entry here.
     */
    private final CdTracingMap<IOlapBuilderTabularDataDef, CdTracingMap<String, IOlapBuilderDataColumnDef>> columnMap = new CdTracingMap<>();
    private final CdTracingMap<String, IOlapBuilderDimensionDef<?>> dimensionMap = new CdTracingMap<>();
    private final OlapBuilderErrorManager errorManager;

    public OlapBuilderReferenceSolver(OlapBuilderErrorManager errorManager) {
        this.errorManager = errorManager;
    }

    public OlapBuilderErrorManager getErrorManager() {
        return errorManager;
    }

    public void add(IOlapBuilderTabularDataDef tabularData) {
        allTabularData.put(tabularData.getId(), tabularData);
        addColumns(tabularData);
    }

    /**
     * Registers the view by id only, without a column map, so getColumn and getColumns throw for
     * it, and touchColumn succeeds only if another registered table has the same id.
     */
    public void addForColumnsSetup(IOlapBuilderDataViewDef view) {
        allTabularData.put(view.getId(), view);
    }

    public void addWithColumnsSetup(IOlapBuilderDataViewDef view) {
        allTabularData.put(view.getId(), view);
        addColumns(view);
    }

    /**
     * Builds a name-to-column map from the selected columns; with duplicate names the later column
     * wins.
     */
    private void addColumns(IOlapBuilderTabularDataDef tabularData) {
        CdTracingMap<String, IOlapBuilderDataColumnDef> columns = new CdTracingMap<>();
        List<IOlapBuilderDataColumnDef> selectedColumns = tabularData.getSelectedColumns();
        int size = selectedColumns.size();
        for (int ii = 0; ii < size; ++ii) {
            IOlapBuilderDataColumnDef columnDef = selectedColumns.get(ii);
            columns.put(columnDef.getName(), columnDef);
        }
        columnMap.put(tabularData, columns);
    }

    public void add(IOlapBuilderCubeDef cube) {
        cubeMap.put(cube.getId(), cube);
    }

    /**
     * The dimension's internal table, when present, is registered with its columns before the
     * dimension, so its columns resolve like those of any other table.
     */
    public void add(IOlapBuilderDimensionDef<?> dimension) {
        IOlapBuilderDataTableDef internalTable = dimension.getInternalCreatedDataTable();
        if (internalTable != null) {
            add(internalTable);
        }
        dimensionMap.put(dimension.getId(), dimension);
    }

    @Nullable
    public IOlapBuilderTabularDataDef getTabularData(@Nullable String tableId) {
        // A null or blank id means no reference and returns null silently; only a non-blank
        // unknown id is reported as an error.
        if (CdStringUtils.isNullOrBlank(tableId))
            return null;
        IOlapBuilderTabularDataDef table = allTabularData.get(tableId);
        if (table == null) {
            errorManager.addError(OlapBuilderErrorCode.DATATABLE_FOR_ID_NOT_FOUND_IN_DATASOURCE, tableId);
        }
        return table;
    }

    @Nullable
    public IOlapBuilderCubeDef getCube(String cubeId) {
        // Unlike getTabularData, only null is skipped; an empty id is looked up and reported as
        // not found.
        if (cubeId == null)
            return null;
        IOlapBuilderCubeDef cube = cubeMap.get(cubeId);
        if (cube == null) {
            errorManager.addError(OlapBuilderErrorCode.CUBE_FOR_ID_NOT_FOUND_IN_DATASOURCE, cubeId);
        }
        return cube;
    }

    @Nullable
    public IOlapBuilderDimensionDef<?> getDimension(String dimensionId) {
        // No null guard: a null id is looked up and reported like any unknown id.
        IOlapBuilderDimensionDef<?> dimension = dimensionMap.get(dimensionId);
        if (dimension == null) {
            errorManager.addError(OlapBuilderErrorCode.DIMENSION_FOR_ID_NOT_FOUND_IN_SCHEMA, dimensionId);
        }
        return dimension;
    }

    /**
     * Only checks that the table and the column are known, throwing on a miss; nothing is
     * returned.
     */
    public void touchColumn(IOlapBuilderTabularDataDef table, IOlapBuilderDataColumnDef column) {
        CdTracingMap<String, IOlapBuilderDataColumnDef> columns = columnMap.get(table);
        if (columns == null) {
            // Fallback for a table object that is not the registered instance: scans for a
            // registered table with the same id.
            columns = getColumnsByTableId(table.getId());
            if (columns == null)
                throw new RuntimeException("internal error : missed table [" + table.getId() + "] in reference solver");
        }
        // The name lookup goes through the table's column map, the same map cleanupNotUsedColumns
        // later inspects for missed keys.
        if (columns.get(column.getName()) == null) {
            throw new RuntimeException("internal error : missed column [" + column.getName() + "] in table ["
                    + table.getId() + "] in reference solver");
        }
    }

    /**
     * Linear search over all tables with columns, returning the first one whose id matches, or
     * null.
     */
    private CdTracingMap<String, IOlapBuilderDataColumnDef> getColumnsByTableId(String id) {
        for (Map.Entry<IOlapBuilderTabularDataDef, CdTracingMap<String, IOlapBuilderDataColumnDef>> entry : columnMap.entrySet()) {
            if (id.equals(entry.getKey().getId()))
                return entry.getValue();
        }
        return null;
    }

    @Nullable
    public IOlapBuilderDataColumnDef getColumn(IOlapBuilderTabularDataDef table, OlapBuilderDataColumnRef columnRef) {
        // A missing reference or blank name is treated as optional and returns null without an
        // error.
        if (columnRef == null || CdStringUtils.isNullOrBlank(columnRef.getName()))
            return null;
        CdTracingMap<String, IOlapBuilderDataColumnDef> columns = columnMap.get(table);
        // Unlike touchColumn there is no id fallback, so the table object must be the registered
        // instance.
        if (columns == null)
            throw new RuntimeException("internal error : missed table [" + table.getId() + "] in reference solver");
        IOlapBuilderDataColumnDef columnDef = columns.get(columnRef.getName());
        if (columnDef != null)
            return columnDef;
        // An unknown column is reported with the column name and the table's display name, and
        // null is returned.
        errorManager.addError(OlapBuilderErrorCode.MISSED_COLUMN_IN_DATASOURCE, columnRef.getName(), table.getName());
        return null;
    }

    @Nullable
    public List<IOlapBuilderDataColumnDef> getColumns(IOlapBuilderTabularDataDef table,
        List<OlapBuilderDataColumnRef> columnRefs) {
        // A null table or reference list yields an empty list with no error.
        if (table == null || columnRefs == null)
            return Collections.emptyList();
        CdTracingMap<String, IOlapBuilderDataColumnDef> columnsDefs = columnMap.get(table);
        if (columnsDefs == null)
            throw new CdProgrammingException(
                "internal error : missed table [" + table.getId() + "] in reference solver");
        int size = columnRefs.size();
        List<IOlapBuilderDataColumnDef> columns = new ArrayList<>(size);
        for (int ii = 0; ii < size; ++ii) {
            OlapBuilderDataColumnRef dataColumnRef = columnRefs.get(ii);
            IOlapBuilderDataColumnDef columnDef = columnsDefs.get(dataColumnRef.getName());
            // A missing column is reported and null is still added, so the result keeps one entry
            // per reference at the same index: for refs [a, x, b] with x unknown the result is
            // [colA, null, colB].
            if (columnDef == null) {
                errorManager.addError(OlapBuilderErrorCode.MISSED_COLUMN_IN_DATASOURCE, dataColumnRef.getName(),
                    table.getName());
            }
            columns.add(columnDef);
        }
        return columns;
    }

    public void solveReference(IOlapBuilderReferenceContainer container, @Nullable IOlapBuilderTabularDataDef dataTable) {
        // Errors raised while the container resolves are recorded under this context; the finally
        // block pops it even on an exception, so the context stack stays balanced.
        errorManager.pushContext(container);
        try {
            container.solveReference(this, dataTable);
        } finally {
            errorManager.popContext();
        }
    }

    public void cleanupNotUsedColumns(Logger schemaLogger, boolean cleanupTableColumns) {
        for (Map.Entry<IOlapBuilderTabularDataDef, CdTracingMap<String, IOlapBuilderDataColumnDef>> entry : columnMap.entrySet()) {
            IOlapBuilderTabularDataDef table = entry.getKey();
            // doCleanup holds only when cleanup is requested and the table itself allows it.
            boolean doCleanup = cleanupTableColumns && table.canCleanupNotUsedColumns();
            String tableName = table.getName();
            String friendlyTypeName = table.getInternalFriendlyTypeName();
            // Tables never looked up by id are only logged as not used, and their columns are left
            // unflagged.
            if (allTabularData.wasHit(table.getId())) {
                List<String> missedColumns = missedColumns(table, entry.getValue());
                String mess = "Ref. Solver : " + friendlyTypeName + " [" + tableName + "] ";
                // With cleanup off, unused columns are listed at DEBUG. With cleanup on and
                // allowed, they are listed as cleaned at DEBUG. With cleanup on but refused by the
                // table, they are listed at WARN as needing manual removal.
                Level level = Level.DEBUG;
                if (!missedColumns.isEmpty()) {
                    if (cleanupTableColumns) {
                        if (doCleanup) {
                            mess += "cleaned ";
                        } else {
                            level = Level.WARN;
                            mess += "needs manual removal of ";
                        }
                    }
                    schemaLogger.log((Priority) level, mess + "not used columns {" + CdCollections.toString(missedColumns, "")
                        + "}");
                } else {
                    schemaLogger.debug(mess + "ok");
                }

                // Only the columns returned by missedColumns are flagged; if a and b are missed
                // but only a is cleanable, only a is logged and flagged.
                if (doCleanup) {
                    for (String missedColumn : missedColumns) {
                        IOlapBuilderDataColumnDef columnDef = entry.getValue().get(missedColumn);
                        columnDef.setCleanUpBySolver(true);
                    }
                }
            } else {
                schemaLogger.debug("Ref. Solver : " + friendlyTypeName + " [" + tableName + "] not used");
            }
        }
    }

    /**
     *
     * @return list of not used columns that can be cleaned up
     */
    private List<String> missedColumns(IOlapBuilderTabularDataDef table,
        CdTracingMap<String, IOlapBuilderDataColumnDef> tracedColumns) {
        // The candidates are the keys the tracing map reports as missed; an empty list is returned
        // as is.
        List<String> missedKeys = tracedColumns.getMissedKeys();
        if (missedKeys.isEmpty())
            return missedKeys;
        List<String> missed = new ArrayList<>();
        for (String missedKey : missedKeys) {
            IOlapBuilderDataColumnDef columnDef = tracedColumns.get(missedKey);
            // A candidate is kept only if the table allows cleaning that particular column.
            if (table.canCleanupNotUsedColumn(columnDef)) {
                missed.add(missedKey);
            }
        }
        return missed;
    }
}
