/*
 * Form model for choosing a table type. discoverType is the optional discovery choice and
 * createTypes is the list of types that can be created; both are set at construction, while
 * tableType holds the selection. TABLE_TYPE pairs this class with "tableType" only, and the no-arg
 * constructor leaves every field null.
 */
package rallemex.iccube.builder.ux.meta.datatable.wizard;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class UxBuilderDataSourceTableTypeForm {

  public static final CdProperty TABLE_TYPE = new CdReadWriteProperty( UxBuilderDataSourceTableTypeForm.class, "tableType" );

  @Nullable
  private String discoverType;
  private List<String> createTypes;

  private String tableType;

  public UxBuilderDataSourceTableTypeForm() {
  }

  public UxBuilderDataSourceTableTypeForm(@Nullable String discoverType, List<String> createTypes) {
    this.discoverType = discoverType;
    this.createTypes = createTypes;
  }

  @Nullable
  public String getDiscoverType() {
    return discoverType;
  }

  public List<String> getCreateTypes() {
    return createTypes;
  }

  public String getTableType() {
    return tableType;
  }
}
