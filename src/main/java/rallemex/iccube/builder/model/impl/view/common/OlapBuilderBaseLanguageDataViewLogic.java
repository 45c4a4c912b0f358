package rallemex.iccube.builder.model.impl.view.common;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.executor.common.OlapBuilderSchedulingPolicy;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.view.javascript.tablecache.OlapBuilderCacheTableWrapper;
import rallemex.iccube.builder.model.impl.view.javascript.tablecache.OlapBuilderTableCache;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.pub.view.IOlapCachedTable;
import rallemex.iccube.pub.view.IOlapReadOnlyDataRow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for the logic of multiple-language views.
 *
 * @param <T> view type.
 */
public abstract class OlapBuilderBaseLanguageDataViewLogic<T extends OlapBuilderBaseLanguageDataView>
    extends OlapBuilderMultiTableDataViewLogic<T>
{
  //---------------------------------------------------------------------------------------------
  // MEMBERS
  //---------------------------------------------------------------------------------------------

  /**
   * Map of all underlying columns.
   */
  protected final Map<String, IOlapBuilderDataColumnDef> mapUnderlyingRows = new HashMap<>();

  /**
   * Map of the view column to the corresponding underlying column.
   */
  protected final Map<IOlapBuilderDataColumnDef, IOlapBuilderDataColumnDef> mapViewToUnderlying = new HashMap<>();

  /**
   * The map of all columns used in this data view (from the underlying and static columns) indexed by
   * name.
   */
  private final Map<String, IOlapBuilderDataColumnDef> mapRowsName = new HashMap<>();

  /**
   * Table name -> Cache.
   */
  private final Map<String, OlapBuilderTableCache> tableCacheMap = new ConcurrentHashMap<>();

  /**
   * All columns contained in this data view.
   */
  private List<IOlapBuilderDataColumnDef> columns;

  /**
   * All cached tables.
   */
  private HashMap<String, IOlapCachedTable> cachedTables;

  /**
   * Whether rows of cached tables may be added simultaneously (any scheduling policy but post-order).
   */
  private boolean simultaneousRows;

  /**
   * This boolean is to check there is an initialization of the main table and is done only once.
   */
  private ConcurrentHashMap<Integer, Object> isMainTableInitalized = new ConcurrentHashMap<>();

  //---------------------------------------------------------------------------------------------
  // CONSTRUCTOR
  //---------------------------------------------------------------------------------------------

  /**
   * Constructor.
   *
   * @param view view instance to process.
   */
  public OlapBuilderBaseLanguageDataViewLogic(T view)
  {
    super(view);
  }

  //---------------------------------------------------------------------------------------------
  // SET COLUMNS
  //---------------------------------------------------------------------------------------------

  @Override
  public List<IOlapBuilderDataColumnDef> doSetupSelectedColumns(OlapBuilderErrorManager errorManager, OlapBuilderReferenceSolver referenceSolver)
  {
    OlapLoggers.BUILDER.debug("[view] [" + view.getName() + "] set-selected-columns");

    // Caches from a previous setup are dropped before the policy is read again.
    tableCacheMap.clear();
    // Only the post-order policy guarantees rows arrive one at a time; every other policy locks
    // each cache per row.
    simultaneousRows = view.schedulingPolicy() != OlapBuilderSchedulingPolicy.POST_ORDER;

    IOlapBuilderTabularDataDef underlying = view.getDirectUnderlying();
    if (underlying == null)
    {
      // Without a source table the view has no columns; the column fields keep their previous
      // values.
      return new ArrayList<>();
    }
    for (IOlapBuilderDataColumnDef underlyingRow : underlying.getSelectedColumns())
    {
      // Later columns with the same name overwrite earlier ones. The map is never cleared here, so
      // entries from earlier setups remain.
      mapUnderlyingRows.put(underlyingRow.getName(), underlyingRow);
    }
    List<IOlapBuilderDataColumnDef> columns = new ArrayList<>();

    List<IOlapBuilderDataColumnDef> resolvedForwardedColDefs = view.createResolvedForwardedColDefs();
    Map<String, IOlapBuilderDataColumnDef> mapForwardedRowsName = new HashMap<>();
    for (IOlapBuilderDataColumnDef underlyingRow : resolvedForwardedColDefs)
    {
      // Each forwarded column is copied for the view; the map below links each copy back to its
      // source column.
      IOlapBuilderDataColumnDef duplicatedForView = underlyingRow.duplicateForView(null);
      columns.add(duplicatedForView);
      mapForwardedRowsName.put(underlyingRow.getName(), underlyingRow);
      mapViewToUnderlying.put(duplicatedForView, underlyingRow);
    }
    List<IOlapBuilderDataColumnDef> colDefs = view.getColDefs();
    for (int i = 0; i < colDefs.size(); i++)
    {
      IOlapBuilderDataColumnDef columnDef = colDefs.get(i);
      IOlapBuilderDataColumnDef resolvedDef;
      // A declared column whose name matches a forwarded one replaces it only when its type or
      // array flag differs; otherwise the forwarded copy is kept.
      if ((resolvedDef = mapForwardedRowsName.get(columnDef.getName())) != null)
      {
        if (resolvedDef.getType() != columnDef.getType() || resolvedDef.isArray() != columnDef.isArray())
        {
          // Removes by the source definition, while the list holds the duplicate, so this removal
          // depends on how the column type defines equals.
          columns.remove(resolvedDef);
          columns.add(columnDef);
        }
      }
      else
      {
        columns.add(columnDef);
      }
    }
    // Kept read-only because new rows share this list.
    this.columns = Collections.unmodifiableList(columns);
    // The name index must be rebuilt after the column list changes, or new rows would resolve
    // names against stale columns.
    refreshColumnCache();

    return columns;
  }

  /**
   * Clears all caches before processing.
   */
  @Override
  protected void onProcessingPreInit(OlapBuilderContext context)
  {
    super.onProcessingPreInit(context);
    OlapLoggers.BUILDER.debug("[view] [" + view.getName() + "] on-processing-pre-init (clear-caches)");
    // Cleared so the wrapper map is built again from the caches of this run.
    cachedTables = null;
    tableCacheMap.clear();
    // Lets onInitMainTable run again for the new run.
    isMainTableInitalized.clear();
  }

  /**
   * Every table but the main one gets a cache.
   */
  @Override
  public void onTableProcessingPreInit(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData)
  {
    super.onTableProcessingPreInit(context, tabularData);
    OlapLoggers.BUILDER.debug("[view] [" + view.getName() + "] on-table-processing-pre-init [" + tabularData.getName() + "]");
    // The main table is streamed row by row; only the other tables are kept in memory so that
    // logic can look them up.
    if (isNotMainTable(tabularData))
    {
      OlapLoggers.BUILDER.debug("[view] [" + view.getName() + "] on-table-processing-pre-init [" + tabularData.getName() + "] cached");
      // Keyed by table name; a second table with the same name replaces the first cache.
      tableCacheMap.put(tabularData.getName(), new OlapBuilderTableCache(context, tabularData));
    }
  }

  @Override
  protected void onProcessingInit(OlapBuilderContext context)
  {
    super.onProcessingInit(context);
    assertAvailable(context);
  }

  @Override
  public void onTableProcessingInit(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData)
  {
    super.onTableProcessingInit(context, tabularData);
    OlapLoggers.BUILDER.debug("[view] [" + view.getName() + "] table-processing-init [" + tabularData.getName() + "]");
  }

  protected void refreshColumnCache()
  {
    mapRowsName.clear();
    columns.forEach(column -> mapRowsName.put(column.getName(), column));
  }

  //---------------------------------------------------------------------------------------------
  // NEW ROW FOR ALL TABLES
  //---------------------------------------------------------------------------------------------

  protected abstract void assertAvailable(OlapBuilderContext context);

  protected void onInitMainTable(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData)
  {
    OlapLoggers.BUILDER.debug("[view] [" + view.getName() + "] on-init-main-table [" + tabularData.getName() + "]");
  }

  /**
   * Rows of other tables go to their cache; rows of the main table are passed on.
   *
   * @param context          context
   * @param originalTable    original table if available.
   * @param tabularData      current table (can be the snapshot of the original table) to use it.
   * @param columns          columns to fill
   * @param currentPartition current partition, if any
   * @param rowNb            row nb
   * @param data             data
   *
   * @return true if the row is accepted, false else.
   */
  @Override
  public boolean onNewRow(OlapBuilderContext context, IOlapBuilderTabularDataDef originalTable, IOlapBuilderTabularDataDef tabularData, List<IOlapBuilderDataColumnDef> columns,
                          @Nullable IOlapBuilderTablePartitionKey currentPartition, int rowNb, IOlapBuilderTableRow data)

  {
    if (isNotMainTable(tabularData))
    {
      OlapBuilderTableCache cacheTable = getCacheTable(tabularData);
      if (cacheTable == null)
      {
        // A missing cache means this table skipped the pre-init step, or the cache was cleared
        // before its rows arrived.
        throw new RuntimeException("internal error: unexpected missing cached table [" + tabularData.getName() + "] in view [" + view.getName() + "]");
      }
      // rows may arrive concurrently unless the post-order policy is used
      if (simultaneousRows)
      {
        synchronized (cacheTable.getLock())
        {
          onNewRowForCache(cacheTable, data, rowNb);
        }
      }
      else
      {
        onNewRowForCache(cacheTable, data, rowNb);
      }
      return true;
    }
    // The fixed key makes onInitMainTable run once per run, even when rows arrive concurrently;
    // other threads wait until it returns.
    isMainTableInitalized.computeIfAbsent(0, key -> {
      onInitMainTable(context, tabularData);
      return true;
    });
    return onMainTableNewRowNotSynchronized(context, originalTable, tabularData, currentPartition, rowNb, data);
  }

  protected void onNewRowForCache(OlapBuilderTableCache cacheTable, IOlapBuilderTableRow row, int rowNb)
  {
    cacheTable.onNewRow(rowNb, row);
  }

  /**
   * Handles a row of the main table.
   *
   * @param context          context
   * @param originalTable    original table if available.
   * @param tabularData      current table (can be the snapshot of the original table) to use it.
   * @param partitionKey     current partition, if any
   * @param rowNb            row nb
   * @param data             data
   *
   * @return true if the row is accepted, false else.
   */
  protected boolean onMainTableNewRowNotSynchronized(OlapBuilderContext context, IOlapBuilderTabularDataDef originalTable, IOlapBuilderTabularDataDef tabularData,
                                                     IOlapBuilderTablePartitionKey partitionKey, int rowNb, IOlapBuilderTableRow data)
  {
    // Subclasses that receive main table rows must override this; the base version always throws.
    throw new CdShouldNotBeHereProgrammingException();
  }

  //---------------------------------------------------------------------------------------------
  // CLOSE
  //---------------------------------------------------------------------------------------------

  @Override
  public void onTableProcessingCompleted(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData)
  {
    OlapLoggers.BUILDER.debug("[view] [" + view.getName() + "] table-processing-completed [" + tabularData.getName() + "]");
    if (isMainTable(tabularData))
    {
      // The main table finishes last, so the caches can be dropped once its completion logic has
      // run.
      onMainTableProcessingCompleted(context, tabularData);
      clear();
    }
    else
    {
      // A finished secondary table stops growing, so its spare capacity is released.
      trimToSize(tabularData);
    }
    super.onTableProcessingCompleted(context, tabularData);
  }

  private void clear()
  {
    OlapLoggers.BUILDER.debug("[view] [" + view.getName() + "] clear (clear-caches)");
    tableCacheMap.clear();
    if (cachedTables != null)
    {
      cachedTables.clear();
    }
  }

  protected abstract void onMainTableProcessingCompleted(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData);

  //---------------------------------------------------------------------------------------------
  // UTILITIES
  //---------------------------------------------------------------------------------------------

  protected boolean isNotMainTable(IOlapBuilderTabularDataDef tabularData)
  {
    return !isMainTable(tabularData);
  }

  private boolean isMainTable(IOlapBuilderTabularDataDef tabularData)
  {
    // Compared by identity, so a snapshot of the source table counts as a secondary table.
    return tabularData == view.getDirectUnderlying();
  }

  private OlapBuilderTableCache getCacheTable(IOlapBuilderTabularDataDef tabularData)
  {
    return tableCacheMap.get(tabularData.getName());
  }

  private void trimToSize(IOlapBuilderTabularDataDef table)
  {
    OlapBuilderTableCache cacheTable = getCacheTable(table);
    if (cacheTable != null)
    {
      cacheTable.trimToSize();
    }
  }

  protected Map<String, IOlapCachedTable> getCachedTables()
  {
    if (cachedTables == null)
    {
      // Built lazily; doCachedTables is synchronized.
      cachedTables = doCachedTables();
    }
    return cachedTables;
  }

  @NotNull
  private synchronized HashMap<String, IOlapCachedTable> doCachedTables()
  {
    if (cachedTables == null)
    {
      HashMap<String, IOlapCachedTable> cached = new HashMap<>()
      {
        @Override
        public IOlapCachedTable get(Object key)
        {
          // A missing name is retried with the " (buffer)" suffix; for example "sales" falls back
          // to "sales (buffer)".
          IOlapCachedTable table = super.get(key);
          if (table == null)
          {
            // Fall back to the buffer table of the same name.
            table = super.get(key + " (buffer)");
          }
          if (table == null)
          {
            // Fails fast and lists the known names rather than returning null to the logic.
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.UNEXPECTED_ERROR, "There is no table with name [" + key + "] in the cache : " + keySet());
          }
          return table;
        }
      };
      // Keys come from each cache's table name, not the map key, though both are based on the
      // table.
      tableCacheMap.forEach((key, table) -> cached.put(table.getTableName(), new OlapBuilderCacheTableWrapper(table)));
      return cached;
    }

    return cachedTables;
  }

  public boolean simultaneousRows()
  {
    return simultaneousRows;
  }

  protected OlapNewDataRow emptyRow()
  {
    return new OlapNewDataRow(view.getName(), mapRowsName, columns);
  }

  protected OlapNewDataRow copyRow(IOlapReadOnlyDataRow rowToCopy)
  {
    OlapNewDataRow newRow = new OlapNewDataRow(view.getName(), mapRowsName, columns);
    // Copies only the columns of the source row's table; a source column with no view column of
    // the same name is looked up as null.
    rowToCopy.getTableDef().getColumns().forEach(col -> newRow.set(mapRowsName.get(col.getName()), rowToCopy.get(col)));

    return newRow;
  }
}
