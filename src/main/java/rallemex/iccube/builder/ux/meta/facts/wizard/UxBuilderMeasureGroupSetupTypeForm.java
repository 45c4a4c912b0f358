/*
 * Holds the setup type chosen for a measure group, exposed to property-based form binding through
 * the SETUP_TYPE descriptor.
 */
package rallemex.iccube.builder.ux.meta.facts.wizard;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;

public class UxBuilderMeasureGroupSetupTypeForm {

  public static final CdProperty SETUP_TYPE = new CdReadWriteProperty(UxBuilderMeasureGroupSetupTypeForm.class, "setupType");

  private UxBuilderMeasureGroupSetupType setupType;

  public UxBuilderMeasureGroupSetupType getSetupType() {
    return setupType;
  }
}
