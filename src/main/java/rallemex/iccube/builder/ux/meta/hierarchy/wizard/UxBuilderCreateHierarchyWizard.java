/*
 * Base for the wizards that create a hierarchy inside a dimension. The constructor stores the
 * target dimension's UUID and name as the wizard property "dimensionName", and getDimensionName
 * reads that same key back. The static create method does not choose a subclass itself; it asks
 * the dimension definition for its wizard. Subclasses supply the per-step validation and turn the
 * filled-in UI state into a hierarchy definition.
 */
package rallemex.iccube.builder.ux.meta.hierarchy.wizard;

import rallemex.iccube.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.iccube.builder.ux.meta.common.wizard.UxBuilderWizard;
import rallemex.iccube.builder.ux.meta.common.wizard.UxBuilderWizardProps;
import rallemex.iccube.builder.ux.meta.common.wizard.UxBuilderWizardStep;
import rallemex.iccube.builder.ux.meta.common.wizard.UxBuilderWizardUuidProp;
import rallemex.iccube.builder.ux.meta.common.wizard.UxBuilderWizardValidation;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class UxBuilderCreateHierarchyWizard extends UxBuilderWizard {

  public UxBuilderCreateHierarchyWizard(String dimensionUUID, String dimensionName,
                                        List<UxBuilderWizardStep> steps) {
    super(setupProps(dimensionUUID, dimensionName), steps);
  }

  /**
   * This runs before the super constructor, so the property set already holds the dimension entry
   * when the base wizard receives it.
   */
  private static UxBuilderWizardProps setupProps(String dimensionUUID, String dimensionName) {
    UxBuilderWizardProps props = new UxBuilderWizardProps();
    props.addProperty("dimensionName", new UxBuilderWizardUuidProp(dimensionUUID, dimensionName));
    return props;
  }

  @Nullable
  public static UxBuilderCreateHierarchyWizard create(IOlapBuilderDimensionDef dimension) {
    return dimension.setupCreateHierarchyWizard();
  }

  /**
   * Returns null when the base wizard holds no property set; otherwise the lookup uses the same
   * "dimensionName" key that setupProps wrote.
   */
  @Nullable
  public UxBuilderWizardUuidProp getDimensionName() {
    if (props == null) {
      return null;
    }
    return props.getUuidProperty("dimensionName");
  }

  /**
   * The index selects the wizard step being checked.
   */
  public abstract UxBuilderWizardValidation validate(OlapRuntimeContext runtimeContext, int index);

  public abstract IOlapBuilderHierarchyDef getHierarchyFromUI();

}
