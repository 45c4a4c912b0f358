/*
 * Factory methods for the data source creation wizard steps. Each one pairs a step id constant
 * with five flags and a new form model, and hands them to the inherited create.
 */
package rallemex.iccube.builder.ux.meta.datasource.wizard;

import rallemex.iccube.builder.ux.meta.common.wizard.UxBuilderWizardStep;
import rallemex.iccube.builder.ux.meta.common.wizard.UxBuilderWizardSteps;
import rallemex.iccube.builder.ux.meta.datasource.UxBuilderDataSourceTypeForm;

public class UxBuilderCreateDataSourceWizardSteps extends UxBuilderWizardSteps {

  public static final String STEP_TYPE = "wizard.createDataSource.type";
  public static final String STEP_NAME = "wizard.createDataSource.name";

  /**
   * Each call builds a new UxBuilderDataSourceTypeForm, so steps made by separate calls do not
   * share a form.
   */
  public static UxBuilderWizardStep type() {
    return create( STEP_TYPE,
                   false, true, true, true, true,
                   new UxBuilderDataSourceTypeForm() );
  }

  public static UxBuilderWizardStep name() {
    return create( STEP_NAME,
                   false, false, false, false, false,
                   new UxBuilderDataSourceNameForm() );
  }

  /**
   * Same id and form class as name(); the only difference is the second flag, which is true here.
   */
  public static UxBuilderWizardStep nameWithValidation() {
    return create( STEP_NAME,
                   false, true, false, false, false,
                   new UxBuilderDataSourceNameForm() );
  }
}
