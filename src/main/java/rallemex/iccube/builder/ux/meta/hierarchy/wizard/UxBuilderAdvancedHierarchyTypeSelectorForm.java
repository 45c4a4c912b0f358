/*
 * Holds the hierarchy type string chosen in a form, exposed to property-based binding through the
 * TYPE descriptor.
 */
package rallemex.iccube.builder.ux.meta.hierarchy.wizard;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;

public class UxBuilderAdvancedHierarchyTypeSelectorForm {

  public static final CdProperty TYPE = new CdReadWriteProperty(UxBuilderAdvancedHierarchyTypeSelectorForm.class, "type");

  private String type;

  public String getType() {
    return type;
  }
}
