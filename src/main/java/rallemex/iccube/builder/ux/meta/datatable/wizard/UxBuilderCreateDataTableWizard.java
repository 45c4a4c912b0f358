/*
 * Top-level wizard for creating a data table. When it is built from a known data source, props
 * record that source's name and the steps come straight from the source's typed table wizard.
 * Otherwise a first step lets the user pick a data source. getDataSourceName and
 * getTypedWizardStepsOffset both branch on whether props exist, and that keeps the two layouts
 * apart.
 */
package rallemex.iccube.builder.ux.meta.datatable.wizard;

import rallemex.iccube.builder.model.def.IOlapBuilderDataSource;
import rallemex.iccube.builder.ux.meta.common.wizard.UxBuilderWizard;
import rallemex.iccube.builder.ux.meta.common.wizard.UxBuilderWizardProps;
import rallemex.iccube.builder.ux.meta.common.wizard.UxBuilderWizardStep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class UxBuilderCreateDataTableWizard extends UxBuilderWizard {

  public UxBuilderCreateDataTableWizard(@Nullable UxBuilderWizardProps props, List<UxBuilderWizardStep> steps) {
    super( props, steps );
  }

  public static UxBuilderCreateDataTableWizard create(@Nullable IOlapBuilderDataSource dataSource) {
    UxBuilderWizardProps props = null;
    List<UxBuilderWizardStep> steps;

    if ( dataSource != null ) {

      props = new UxBuilderWizardProps();
      props.addProperty( "dataSourceName", dataSource.getName() );

      // setup wizard from data source
      UxBuilderCreateTypedDataTableWizard wizard = dataSource.setupCreateDataTableWizard();
      // Uses the typed wizard's own list rather than a copy, so both wizards see the same steps.
      steps = wizard.getSteps();
    }
    else {

      steps = Arrays.asList( UxBuilderCreateDataTableWizardSteps.dataSourceName(),
                             UxBuilderCreateDataTableWizardSteps.more() );
    }

    return new UxBuilderCreateDataTableWizard( props, steps );
  }

  @Nullable
  public String getDataSourceName() {

    // data source known when the wizard was created
    if ( props != null ) {
      return props.getStringProperty( "dataSourceName" );
    }

    // or get it from data source name form
    if ( steps.isEmpty() ) {
      return null;
    }

    // A step 0 model of another class makes this cast throw ClassCastException.
    UxBuilderDataSourceNameSelectorForm nameF = (UxBuilderDataSourceNameSelectorForm) steps.get( 0 ).getModel();
    if ( nameF == null ) {
      return null;
    }

    return nameF.getName();
  }

  public int getTypedWizardStepsOffset() {
    // Example: built from a data source, steps [tableType, discover] are all typed (offset 0);
    // built without one, [dataSourceName, more] give offset 1 and only the second step is typed.
    return props != null ? 0 : 1; // without props, first step is data source name
  }

  public List<UxBuilderWizardStep> getTypedWizardSteps() {
    List<UxBuilderWizardStep> typedSteps = new ArrayList<>();
    for ( int idx = getTypedWizardStepsOffset() ; idx < steps.size() ; idx++ ) {
      typedSteps.add( steps.get( idx ) );
    }
    return typedSteps;
  }
}
