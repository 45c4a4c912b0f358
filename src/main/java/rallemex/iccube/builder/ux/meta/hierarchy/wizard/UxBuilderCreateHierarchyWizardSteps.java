/*
 * Factory methods for the two steps of hierarchy creation. Each step is keyed by a message
 * constant, paired with the object it edits, and given its own set of five boolean flags through
 * the inherited create.
 */
package rallemex.iccube.builder.ux.meta.hierarchy.wizard;

import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.iccube.builder.ux.meta.common.wizard.UxBuilderWizardStep;
import rallemex.iccube.builder.ux.meta.common.wizard.UxBuilderWizardSteps;

public class UxBuilderCreateHierarchyWizardSteps extends UxBuilderWizardSteps {

  public static final String STEP_HIERARCHY_TYPE = "wizard.createHierarchy.hierarchyType";
  public static final String STEP_HIERARCHY_PROPS = "wizard.createHierarchy.hierarchyProps";

  public static UxBuilderWizardStep advancedHierarchyTypes() {
    // The type step edits a new, empty selector form on every call, so no selection carries over
    // between wizards.
    return create(STEP_HIERARCHY_TYPE, false, true, true, true, true, new UxBuilderAdvancedHierarchyTypeSelectorForm());
  }

  public static UxBuilderWizardStep hierarchy(IOlapBuilderHierarchyDef hierarchy) {
    // The properties step edits the given hierarchy definition directly, with all five flags set
    // to false.
    return create(STEP_HIERARCHY_PROPS, false, false, false, false, false, hierarchy);
  }

}
