/*
 * Form model for picking an existing data source by name; NAME pairs this class with its "name"
 * field, which UxBuilderCreateDataTableWizard reads from step 0.
 */
package rallemex.iccube.builder.ux.meta.datatable.wizard;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;

public class UxBuilderDataSourceNameSelectorForm {

  public static final CdProperty NAME = new CdReadWriteProperty( UxBuilderDataSourceNameSelectorForm.class, "name" );

  private String name;

  public String getName() {
    return name;
  }
}
