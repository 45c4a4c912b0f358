/*
 * Decides, per data table, whether rows come from the source, from a table-cache directory, or
 * from the source while being written to that directory. setupTableCache selects the tables to
 * cache and creates a directory for the owner's schema. An empty or null selection removes any
 * such directory and turns caching off. createWritingRowReader wraps the first reader of each
 * selected table in a cache writer and records the table as cached, after which
 * createReadingRowReader hands out cache readers for it. cleanupTableCache deletes the directory
 * and forgets all of this state.
 */
package rallemex.iccube.builder;

import rallemex.common.collection.CdSetList;
import rallemex.common.fs.CdVFileSystemUtils;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.iccube.builder.datasource.reader.cache.OlapBuilderCacheReadTableRowReader;
import rallemex.iccube.builder.datasource.reader.cache.OlapBuilderCacheWriteTableRowReader;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.olap.component.context.OlapEngineApplicationContext;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.io.File;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderRegularCacheTableHelper implements OlapBuilderCacheTableHelper {

    private final OlapBuilderContext owner;
    /**
     * Tables whose cache was written during this helper's life; the set is cleared when
     * cleanupTableCache deletes the directory.
     */
    private final CdSetList<IOlapBuilderDataTableDef> cachedTables = new CdSetList<>();
    @Nullable
    private File cacheTableDirectory;
    /**
     * Null or empty means caching is off, and both reader factories then fall back to their
     * default result.
     */
    @Nullable
    private CdSetList<IOlapBuilderDataTableDef> tablesToCache;

    public OlapBuilderRegularCacheTableHelper(OlapBuilderContext owner) {
        this.owner = owner;
    }

    @Override
    public void setupTableCache(@Nullable CdSetList<IOlapBuilderDataTableDef> tables) {
        if (tables != null && !tables.isEmpty()) {
            String schemaName = owner.getSchema().getName();
            OlapEngineRequestContext requestContext = owner.getRequestContext();
            OlapEngineApplicationContext applicationContext = requestContext.getApplicationContext();
            // The directory is created through the application context for this build's runtime
            // context and schema name.
            cacheTableDirectory = applicationContext.createCacheTableDirectory(owner.asRuntimeContext(), schemaName);
            tablesToCache = tables;
        } else {
            // Turning caching off also deletes a directory left from an earlier setup.
            if (cacheTableDirectory != null) {
                boolean deleted = CdVFileSystemUtils.deleteQuietly(cacheTableDirectory);
                if (OlapLoggers.GENERAL.isDebugEnabled()) {
                    OlapLoggers.GENERAL.debug("[builder] deleted [" + deleted + "] table-cache directory ["
                        + cacheTableDirectory.getAbsolutePath() + "]");
                }
            }
            cacheTableDirectory = null;
            tablesToCache = null;
        }
    }

    @Override
    public void cleanupTableCache() {
        // deleteQuietly reports failure through its return value instead of throwing; the result
        // is only logged.
        if (cacheTableDirectory != null) {
            boolean deleted = CdVFileSystemUtils.deleteQuietly(cacheTableDirectory);
            if (OlapLoggers.GENERAL.isDebugEnabled()) {
                OlapLoggers.GENERAL.debug("[builder] deleted [" + deleted + "] table-cache directory ["
                    + cacheTableDirectory.getAbsolutePath() + "]");
            }
        }
        cacheTableDirectory = null;
        tablesToCache = null;
        cachedTables.clear();
    }

    @Override
    @Nullable
    public IOlapBuilderTableRowReader createReadingRowReader(IOlapBuilderDataTableDef table) {
        // Null means no cache reader applies. It is returned when there is no selection, the
        // selection is empty, offline read is active, no directory exists, or the table has not
        // been written yet.
        if (tablesToCache == null)
            return null;
        if (tablesToCache.isEmpty())
            return null;
        if (owner.isOfflineReadActive())
            return null;
        if (cacheTableDirectory == null)
            return null;
        // Only tables registered by createWritingRowReader count as cached, so a table must first
        // pass once through the writing reader.
        if (hasCache(table)) {
            OlapBuilderCacheReadTableRowReader readingReader = new OlapBuilderCacheReadTableRowReader(owner,
                cacheTableDirectory, table);
            return readingReader;
        }
        return null;
    }

    @Override
    public IOlapBuilderTableRowReader createWritingRowReader(IOlapBuilderTableRowReader reader) {
        // Under the same guards, and for tables outside the selection, the given reader is
        // returned unchanged.
        if (tablesToCache == null)
            return reader;
        if (tablesToCache.isEmpty())
            return reader;
        if (owner.isOfflineReadActive())
            return reader;
        IOlapBuilderDataTableDef table = reader.getTable();
        if (!requiresCache(table))
            return reader;
        if (cacheTableDirectory == null)
            return reader;
        // Only the first call for a table wraps it, because the table is registered right after
        // the writer is built. With selection {T}, the first call for T returns a cache writer and
        // a second call returns the plain reader.
        if (!hasCache(table)) {
            OlapBuilderCacheWriteTableRowReader writingReader = new OlapBuilderCacheWriteTableRowReader(owner,
                cacheTableDirectory, reader);
            registerCacheForTable(table);
            return writingReader;
        }
        return reader;
    }

    private boolean requiresCache(IOlapBuilderDataTableDef table) {
        return tablesToCache != null && tablesToCache.contains(table);
    }

    private boolean hasCache(IOlapBuilderDataTableDef table) {
        return cachedTables.contains(table);
    }

    private void registerCacheForTable(IOlapBuilderDataTableDef table) {
        cachedTables.add(table);
    }
}
