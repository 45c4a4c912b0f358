/*
 * Form model for the step that picks a data source type; TYPE pairs this class with the property
 * name "type", the field holding the choice.
 */
package rallemex.iccube.builder.ux.meta.datasource;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;

public class UxBuilderDataSourceTypeForm {

  public static final CdProperty TYPE = new CdReadWriteProperty( UxBuilderDataSourceTypeForm.class, "type" );

  private String type;


  public String getType() {
    return type;
  }
}
