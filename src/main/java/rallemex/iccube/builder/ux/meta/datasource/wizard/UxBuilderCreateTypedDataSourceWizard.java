/*
 * Base for the wizard a specific data source type supplies: it holds the type id and an ordered
 * list of steps whose ids must be unique, finds step models by class, and turns the finished steps
 * into a data source. getDataSourceFromUI expects step 0 to carry the name form and step 1 the
 * data source.
 */
package rallemex.iccube.builder.ux.meta.datasource.wizard;

import rallemex.iccube.builder.model.def.IOlapBuilderDataSource;
import rallemex.iccube.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.iccube.builder.ux.meta.common.wizard.UxBuilderWizardStep;
import rallemex.iccube.builder.ux.meta.common.wizard.UxBuilderWizardValidation;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UxBuilderCreateTypedDataSourceWizard {
  protected final String dataSourceTypeId;
  protected final List<UxBuilderWizardStep> steps;

  public UxBuilderCreateTypedDataSourceWizard(String dataSourceTypeId, List<UxBuilderWizardStep> steps) {
    this.dataSourceTypeId = dataSourceTypeId;
    this.steps = steps;

    // check if duplicated step ids
    Set<String> ids = new HashSet<>();
    // A list such as [name, props, name] throws at construction on the second "name".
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
   * The held list is cleared before copying, so the argument must be a different list object.
   */
  public void setSteps(List<UxBuilderWizardStep> steps) {
    this.steps.clear();
    this.steps.addAll( steps );
  }

  /**
   * Returns the first model in step order that is an instance of clazz or a subtype, skipping
   * steps without a model; null when none matches.
   */
  public <T> T getStepModelFor(Class<T> clazz) {

    for ( UxBuilderWizardStep step : steps ) {
      Object model = step.getModel();
      if ( model != null ) {
        if ( clazz.isAssignableFrom( model.getClass() ) ) {
          return (T) model;
        }
      }
    }

    return null;
  }

  // validate UX model after step is performed
  public UxBuilderWizardValidation validate(@SuppressWarnings("unused") OlapRuntimeContext context , int activeStep) {
    return new UxBuilderWizardValidation( activeStep );
  }

  /**
   * Returns the data source built from the wizard steps. Assumes that all
   * steps have been successfully processed.
   */
  public IOlapBuilderDataSource getDataSourceFromUI() {
    // Fewer than two steps throws IndexOutOfBoundsException and other model classes throw
    // ClassCastException; the returned object is the step 1 model itself, updated in place.
    UxBuilderDataSourceNameForm name = (UxBuilderDataSourceNameForm) steps.get( 0 ).getModel();
    OlapBuilderBaseDataSource props = (OlapBuilderBaseDataSource) steps.get( 1 ).getModel();

    // set name and description from wizard UX
    props.setNameAndDescription( name.getName(), name.getDescription() );

    return props;
  }
}
