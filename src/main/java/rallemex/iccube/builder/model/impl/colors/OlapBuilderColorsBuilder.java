/*
 * Builds schema colors from a table by passing each row to OlapSchemaColors.addColor, bracketed by
 * onProcessingStarted and onProcessingDone calls made when table processing starts and completes.
 * Column definitions are located by name on the first row and cached, so later rows skip the
 * lookup. Every call on the colors object happens under that object's monitor, so callbacks on
 * different threads never touch it at once.
 */
package rallemex.iccube.builder.model.impl.colors;

import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.model.builders.OlapBuilderAbstractTableListener;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.olap.schema.colors.OlapSchemaColors;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderColorsBuilder extends OlapBuilderAbstractTableListener {
    private final OlapSchemaColors colors;
    /**
     * Volatile so a cache written on one thread is seen whole by others; it is filled by the first
     * row and then reused.
     */
    private volatile ResolvedColumns resolvedColumns;

    public OlapBuilderColorsBuilder(OlapSchemaColors colors) {
        this.colors = colors;
    }

    @Override
    public void onTableProcessingStarted(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
        super.onTableProcessingStarted(context, tabularData);

        synchronized (colors) {
            colors.onProcessingStarted();
        }
    }

    @Override
    public void onTableProcessingCompleted(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
        super.onTableProcessingCompleted(context, tabularData);

        synchronized (colors) {
            colors.onProcessingDone();
        }
    }

    @Override
    public boolean onNewRow(
            OlapBuilderContext context,
            IOlapBuilderTabularDataDef originalTable,
            IOlapBuilderTabularDataDef tabularData,
            List<IOlapBuilderDataColumnDef> columns,
            @Nullable IOlapBuilderTablePartitionKey partition,
            int rowNb,
            IOlapBuilderTableRow data) {
        ResolvedColumns resColumns = getResolvedColumns(columns);
        // The color column is always resolved, so this read needs no null check.
        Comparable color = data.getJavaNativeDataValue(resColumns.color);
        Comparable name = resColumns.name != null ? data.getJavaNativeDataValue(resColumns.name) : null;
        Comparable level = resColumns.level != null ? data.getJavaNativeDataValue(resColumns.level) : null;
        Comparable hierarchy = resColumns.hierarchy != null ? data.getJavaNativeDataValue(resColumns.hierarchy) : null;
        Comparable dimension = resColumns.dimension != null ? data.getJavaNativeDataValue(resColumns.dimension) : null;
        Comparable uniqueName = resColumns.uniqueName != null ? data.getJavaNativeDataValue(resColumns.uniqueName) : null;

        // Values are read outside the lock; only the add into the shared colors object is
        // serialized.
        synchronized (colors) {
            colors.addColor(color, name, level, hierarchy, dimension, uniqueName);
        }

        // Always true, so the builder never asks to stop reading early.
        return true;
    }

    private ResolvedColumns getResolvedColumns(List<IOlapBuilderDataColumnDef> columns) {
        // When the cache is already set, the columns argument is ignored, so every row is read
        // with the first call's columns.
        ResolvedColumns resColumns = resolvedColumns;
        if (resColumns != null) {
            return resColumns;
        }

        IOlapBuilderDataColumnDef colColor = getColumn(columns, OlapBuilderColors.COLUMN_COLOR);
        // A table without a color or name column fails on its first row with a RuntimeException.
        if (colColor == null) {
            throw new RuntimeException("internal error: unexpected missing '" + OlapBuilderColors.COLUMN_COLOR + "' column");
        }

        IOlapBuilderDataColumnDef colName = getColumn(columns, OlapBuilderColors.COLUMN_NAME);
        if (colName == null) {
            throw new RuntimeException("internal error: unexpected missing '" + OlapBuilderColors.COLUMN_NAME + "' column");
        }

        // Optional columns stay null when absent, and onNewRow then passes null for their values.
        IOlapBuilderDataColumnDef colLevel = getColumn(columns, OlapBuilderColors.COLUMN_LEVEL);
        IOlapBuilderDataColumnDef colHierarchy = getColumn(columns, OlapBuilderColors.COLUMN_HIERARCHY);
        IOlapBuilderDataColumnDef colDimension = getColumn(columns, OlapBuilderColors.COLUMN_DIMENSION);
        IOlapBuilderDataColumnDef colUName = getColumn(columns, OlapBuilderColors.COLUMN_UNAME);

        // The constructor takes uniqueName second, ahead of name, unlike the field order.
        resolvedColumns = new ResolvedColumns(colColor, colUName, colName, colLevel, colHierarchy, colDimension);

        return resolvedColumns;
    }

    @Nullable
    private static IOlapBuilderDataColumnDef getColumn(List<IOlapBuilderDataColumnDef> columns, String name) {
        for (IOlapBuilderDataColumnDef column : columns) {
            if (name.equalsIgnoreCase(column.getName())) {
                return column;
            }
        }

        return null;
    }

    /**
     * Holds the resolved column definitions; uniqueName may also be null, since it comes from an
     * optional lookup and onNewRow checks it.
     */
    static class ResolvedColumns {
        final IOlapBuilderDataColumnDef color;
        final IOlapBuilderDataColumnDef uniqueName;
        final IOlapBuilderDataColumnDef name;
        @Nullable
        final IOlapBuilderDataColumnDef level;
        @Nullable
        final IOlapBuilderDataColumnDef hierarchy;
        @Nullable
        final IOlapBuilderDataColumnDef dimension;

        public ResolvedColumns(
                IOlapBuilderDataColumnDef color,
                IOlapBuilderDataColumnDef uniqueName,
                IOlapBuilderDataColumnDef name,
                @Nullable IOlapBuilderDataColumnDef level,
                @Nullable IOlapBuilderDataColumnDef hierarchy,
                @Nullable IOlapBuilderDataColumnDef dimension
        ) {
            this.color = color;
            this.name = name;
            this.level = level;
            this.hierarchy = hierarchy;
            this.dimension = dimension;
            this.uniqueName = uniqueName;
        }
    }
}
