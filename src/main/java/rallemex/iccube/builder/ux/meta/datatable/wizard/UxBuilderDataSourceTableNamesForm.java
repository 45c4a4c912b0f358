/*
 * Form model listing the table names found in a data source; the no-arg constructor leaves both
 * fields null. TABLE_NAMES pairs this class with "tableNames" only, and the typed table wizard
 * reads that list back and treats null as empty.
 */
package rallemex.iccube.builder.ux.meta.datatable.wizard;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;

import java.util.List;

public class UxBuilderDataSourceTableNamesForm {

  public static final CdProperty TABLE_NAMES = new CdReadWriteProperty( UxBuilderDataSourceTableNamesForm.class, "tableNames" );

  private String dataSourceName;
  private List<String> tableNames;

  public UxBuilderDataSourceTableNamesForm() {
  }

  public UxBuilderDataSourceTableNamesForm(String dataSourceName, List<String> tableNames) {
    this.dataSourceName = dataSourceName;
    this.tableNames = tableNames;
  }

  public String getDataSourceName() {
    return dataSourceName;
  }

  public List<String> getTableNames() {
    return tableNames;
  }
}
