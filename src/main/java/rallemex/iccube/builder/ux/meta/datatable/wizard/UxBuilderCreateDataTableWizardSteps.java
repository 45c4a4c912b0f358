/*
 * Factory methods for the data table creation steps: choosing a data source, choosing a table
 * type, picking discovered tables, or filling in a new table. Each one pairs a step id constant
 * with five flags and a model, and hands them to the inherited create.
 */
package rallemex.iccube.builder.ux.meta.datatable.wizard;

import rallemex.iccube.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.iccube.builder.ux.meta.common.wizard.UxBuilderWizardStep;
import rallemex.iccube.builder.ux.meta.common.wizard.UxBuilderWizardSteps;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class UxBuilderCreateDataTableWizardSteps extends UxBuilderWizardSteps {

  public static final String STEP_DATA_SOURCE_NAME = "wizard.createDataTable.dataSourceName";
  public static final String STEP_DATA_TABLE_TYPE  = "wizard.createDataTable.tableType";
  public static final String STEP_DATA_DISCOVER_TABLES = "wizard.createDataTable.discoverTables";
  public static final String STEP_DATA_CREATE_TABLE = "wizard.createDataTable.createTable";

  public static UxBuilderWizardStep dataSourceName() {
    return create( STEP_DATA_SOURCE_NAME,
                   false, true, true, true, true,
                   new UxBuilderDataSourceNameSelectorForm() );
  }

  /**
   * discoverType may be null; both arguments go unchanged into a new
   * UxBuilderDataSourceTableTypeForm.
   */
  public static UxBuilderWizardStep tableTypes(@Nullable String discoverType, List<String> createTypes) {
    return create( STEP_DATA_TABLE_TYPE,
                   false, true, true, true, true,
                   new UxBuilderDataSourceTableTypeForm( discoverType, createTypes ) );
  }

  /**
   * The given list of table names becomes the content of the new form.
   */
  public static UxBuilderWizardStep discoverTables(String dataSourceName, List<String> tableNames) {
    return create( STEP_DATA_DISCOVER_TABLES,
                   false, false, false, false, false,
                   new UxBuilderDataSourceTableNamesForm( dataSourceName, tableNames ) );
  }

  /**
   * The given table object itself becomes the step model, and getCreatedTableFromUI returns it
   * when this step sits at the model index.
   */
  public static UxBuilderWizardStep createTable(String dataSourceName, OlapBuilderBaseDataTable emptyTable) {
    return create( STEP_DATA_CREATE_TABLE,
                   false, false, false, false, false,
                   emptyTable );
  }
}
