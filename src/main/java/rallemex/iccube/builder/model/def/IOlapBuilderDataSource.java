package rallemex.iccube.builder.model.def;

import rallemex.iccube.builder.ux.meta.datasource.UxBuilderDataSourceTypeGroupId;
import rallemex.iccube.builder.ux.meta.datatable.wizard.UxBuilderCreateTypedDataTableWizard;
import rallemex.iccube.contextual.IOlapContextual;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Data source of a schema: it holds the tables read through its connections.
 */
public interface IOlapBuilderDataSource<CONNECTION extends IOlapBuilderConnection> extends IOlapBuilderNamedDef, IOlapBuilderObject, IOlapContextual, IOlapBuilderValidationEnabled<IOlapBuilderValidationEnabled, IOlapBuilderDataSource> {

  void setName(String name);

  @Override
  @Nullable String getDescription();

  /**
   * Id of the data source type, the simple class name by default.
   */
  @Nullable String getTypeId();

  /**
   * The context may be null.
   */
  CONNECTION createConnection(@Nullable OlapRuntimeContext context, boolean forceRefresh);

  // Tables

  List<? extends IOlapBuilderDataTableDef<CONNECTION>> getTables();

  /**
   * Views linked to this data source; they are not saved with it.
   */
  List<IOlapBuilderDataViewDef> getTransientViews();

  void removeAllTable();

  /**
   * Null when no table has that name.
   */
  @Nullable IOlapBuilderDataTableDef getTableByName(String name);

  /**
   * Null when no table has that id.
   */
  @Nullable IOlapBuilderDataTableDef getTableById(String id);

  void moveAllTablesTo(IOlapBuilderDataSource targetDS);

  IOlapBuilderDataTableDef<CONNECTION> createEmptyDiscoverTable(String tableName);

  /**
   * Types of the tables that can be created (not discovered) in this data source; null or empty
   * when none.
   */
  @SuppressWarnings("rawtypes")
  @Nullable List<Class<? extends IOlapBuilderTabularDataDef>> getCreatedTableTypes();

  /**
   * Copy of this data source holding only the given tables.
   */
  IOlapBuilderDataSource cloneForDimensionBrowsing(Set<IOlapBuilderDataTableDef> tables);

  // Table cache

  boolean acceptCachedTable();

  /**
   * Returns true when cached entities were refreshed.
   */
  boolean refreshCachedEntities(CONNECTION connection);

  /**
   * True when the data source does not type its columns (e.g. text files).
   */
  boolean hasNoTyping();

  /**
   * Data source replacing this one once read from XML (an old definition kept under a newer type).
   */
  default IOlapBuilderDataSource tranformAfterUnMarshall() {
    // By default the data source is kept as read.
    return this;
  }

  // UX

  UxBuilderCreateTypedDataTableWizard setupCreateDataTableWizard();

  /**
   * Null when there is no help page for this data source type.
   */
  @Nullable
  default String getHelpUrl() {
    return null;
  }

  default boolean isExcludedFromUI() {
    // Shown in the UI unless a type overrides this.
    return false;
  }

  default UxBuilderDataSourceTypeGroupId getUxGroupId() {
    // Types that do not override this are listed in the others group.
    return UxBuilderDataSourceTypeGroupId.dsTypeGroupOthers;
  }
}
