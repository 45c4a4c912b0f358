/*
 * Base for the table wizard a data source supplies, holding an ordered list of steps with unique
 * ids. The wizard's result is read from one model step: the second step when there are two or
 * more, else the first. That model is either a table names form, which gives the discovered names,
 * or a table object, which gives a created table. Each getter returns null when the model is of
 * the other kind.
 */
package rallemex.iccube.builder.ux.meta.datatable.wizard;

import rallemex.iccube.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.iccube.builder.ux.meta.common.wizard.UxBuilderWizardStep;
import rallemex.iccube.builder.ux.meta.common.wizard.UxBuilderWizardValidation;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public abstract class UxBuilderCreateTypedDataTableWizard {
  protected final List<UxBuilderWizardStep> steps;

  public UxBuilderCreateTypedDataTableWizard(List<UxBuilderWizardStep> steps) {
    this.steps = steps;

    // check if duplicated step ids
    Set<String> ids = new HashSet<>();
    // Throws on the second occurrence of any step id, before the wizard can be used.
    for ( UxBuilderWizardStep step : steps ) {
      if ( ids.contains( step.getId() ) ) {
        throw new RuntimeException( "internal error: duplicated step id [" + step.getId() + "]" );
      }
      ids.add( step.getId() );
    }
  }

  public List<UxBuilderWizardStep> getSteps() {
    return steps;
  }

  /**
   * The held list is cleared first, so the argument must be a different list object.
   */
  public void setSteps(List<UxBuilderWizardStep> steps) {
    this.steps.clear();
    this.steps.addAll( steps );
  }

  private int getModelStepIndex() {
    // Example: steps [tableType, discoverTables] give index 1; a single step gives 0.
    if ( steps.size() > 1 ) {
      return 1;
    }
    return 0;
  }

  @Nullable
  private Object getModel() {

    int index = getModelStepIndex();
    // Guards the empty list, where index 0 is out of range, by returning null.
    if ( steps.size() > index) {
      return steps.get( index ).getModel();
    }

    return null;
  }

  @Nullable
  public List<String> getDiscoveredTableNamesFromUI() {

    Object model = getModel();
    if (model instanceof UxBuilderDataSourceTableNamesForm namesForm) {

      List<String> names = namesForm.getTableNames();
      // A names form with null names yields an empty list, so null from this method only means
      // that the model is not a names form.
      return names != null ? names : Collections.emptyList();
    }

    return null;
  }

  @Nullable
  public OlapBuilderBaseDataTable getCreatedTableFromUI() {

    Object model = getModel();
    if (model instanceof OlapBuilderBaseDataTable table) {

      return table;
    }

    return null;
  }

  // validate UX model after step is performed
  public UxBuilderWizardValidation validate(@SuppressWarnings("unused") OlapRuntimeContext context , int activeStep) {
    return new UxBuilderWizardValidation( activeStep );
  }
}
