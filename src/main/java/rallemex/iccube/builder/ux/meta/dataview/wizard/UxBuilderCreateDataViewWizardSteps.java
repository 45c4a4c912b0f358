/*
 * Factory methods for the steps of the create-data-view wizard, each keyed by one of the step
 * constants below.
 */
package rallemex.iccube.builder.ux.meta.dataview.wizard;

import rallemex.iccube.builder.model.def.IOlapBuilderDataViewDef;
import rallemex.iccube.builder.ux.meta.common.wizard.UxBuilderWizardStep;
import rallemex.iccube.builder.ux.meta.common.wizard.UxBuilderWizardSteps;

public class UxBuilderCreateDataViewWizardSteps extends UxBuilderWizardSteps
{
	public static final String STEP_DATA_VIEW_TYPE = "wizard.createDataView.viewType";
	public static final String STEP_DATA_CREATE_VIEW = "wizard.createDataView.createView";
	
	public static UxBuilderWizardStep type()
	{
		// Starts from an empty type form, with the first flag false and the other four true.
		return( create( STEP_DATA_VIEW_TYPE,
				false, true, true, true, true,
				new UxBuilderDataViewTypeForm() ) );
	}
	
	public static UxBuilderWizardStep createView( IOlapBuilderDataViewDef emptyView )
	{
		// Passes all five flags as false and uses the given view as the step's model.
		return( create( STEP_DATA_CREATE_VIEW,
				false, false, false, false, false,
				emptyView ) );
	}
	
}
