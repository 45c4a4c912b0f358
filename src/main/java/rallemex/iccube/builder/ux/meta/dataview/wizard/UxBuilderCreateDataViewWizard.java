/*
 * Builds a two-step wizard for creating a data view, whose first step carries a type form, and
 * reads the resulting view back from the second step's model.
 */
package rallemex.iccube.builder.ux.meta.dataview.wizard;

import rallemex.iccube.builder.model.def.IOlapBuilderDataViewDef;
import rallemex.iccube.builder.ux.meta.common.wizard.UxBuilderWizard;
import rallemex.iccube.builder.ux.meta.common.wizard.UxBuilderWizardStep;

import java.util.ArrayList;
import java.util.List;

public class UxBuilderCreateDataViewWizard extends UxBuilderWizard
{
	public UxBuilderCreateDataViewWizard( List< UxBuilderWizardStep > steps )
	{
		super( steps );
	}

	public static UxBuilderCreateDataViewWizard create()
	{
		final List< UxBuilderWizardStep > steps = new ArrayList< UxBuilderWizardStep >();
		steps.add( UxBuilderCreateDataViewWizardSteps.type() );
		steps.add( UxBuilderCreateDataViewWizardSteps.more() );
		return new UxBuilderCreateDataViewWizard( steps );
	}
	
	public IOlapBuilderDataViewDef getCreatedViewFromUI()
	{
		// Returns null when the second step's model is not a data view definition; create() always
		// builds two steps, so index 1 exists for wizards made there.
		final Object model = steps.get( 1 ).getModel();
		if( model instanceof IOlapBuilderDataViewDef )
		{
			return( ( IOlapBuilderDataViewDef )model );
		}
		return null;
	}
	
}
