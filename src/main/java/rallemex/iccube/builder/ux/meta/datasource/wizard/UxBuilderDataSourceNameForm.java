/*
 * Form model for the data source name step; NAME and DESCRIPTION pair this class with its "name"
 * and "description" fields, which getDataSourceFromUI copies onto the new data source.
 */
package rallemex.iccube.builder.ux.meta.datasource.wizard;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;

import org.jetbrains.annotations.Nullable;

public class UxBuilderDataSourceNameForm {
  public static final CdProperty NAME = new CdReadWriteProperty( UxBuilderDataSourceNameForm.class, "name" );
  public static final CdProperty DESCRIPTION = new CdReadWriteProperty( UxBuilderDataSourceNameForm.class, "description" );

  private String name;
  @Nullable
  private String description;

  public String getName() {
    return name;
  }

  @Nullable
  public String getDescription() {
    return description;
  }
}
