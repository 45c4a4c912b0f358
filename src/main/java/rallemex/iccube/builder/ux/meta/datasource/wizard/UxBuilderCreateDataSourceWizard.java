/*
 * Top-level wizard for creating a data source. Its first step picks the data source type, and any
 * later steps belong to the typed wizard for that type. getDataSourceTypeName reads the choice
 * from step 0, and getTypedWizardSteps returns the rest using an offset of one.
 */
package rallemex.iccube.builder.ux.meta.datasource.wizard;

import rallemex.iccube.builder.ux.meta.common.wizard.UxBuilderWizard;
import rallemex.iccube.builder.ux.meta.common.wizard.UxBuilderWizardProps;
import rallemex.iccube.builder.ux.meta.common.wizard.UxBuilderWizardStep;
import rallemex.iccube.builder.ux.meta.datasource.UxBuilderDataSourceTypeForm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class UxBuilderCreateDataSourceWizard extends UxBuilderWizard {

  public UxBuilderCreateDataSourceWizard() {
    super( Arrays.asList( UxBuilderCreateDataSourceWizardSteps.type(),
                          UxBuilderCreateDataSourceWizardSteps.more() ) );
  }

  public UxBuilderCreateDataSourceWizard(@Nullable UxBuilderWizardProps props, List<UxBuilderWizardStep> steps) {
    super( props, steps );
  }

  @Nullable
  public String getDataSourceTypeName() {
    // Returns null for an empty step list or a first step without a model; a first-step model of
    // another class makes the cast throw ClassCastException.
    if ( steps.isEmpty() ) {
      return null;
    }

    UxBuilderDataSourceTypeForm typeF = (UxBuilderDataSourceTypeForm) steps.get( 0 ).getModel();
    if ( typeF == null ) {
      return null;
    }

    return typeF.getType();
  }

  public int getTypedWizardStepsOffset() {
    return 1; // first step is data source type
  }

  public List<UxBuilderWizardStep> getTypedWizardSteps() {
    List<UxBuilderWizardStep> typedSteps = new ArrayList<>();
    // With steps [type, a, b] this copies a and b into a new list; with zero or one step the loop
    // never runs and the list is empty.
    for ( int idx = getTypedWizardStepsOffset() ; idx < steps.size() ; idx++ ) {
      typedSteps.add( steps.get( idx ) );
    }
    return typedSteps;
  }
}
