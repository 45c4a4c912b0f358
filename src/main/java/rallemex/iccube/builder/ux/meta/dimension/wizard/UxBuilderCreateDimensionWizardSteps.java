/*
 * Factory methods for the create-dimension wizard steps: one holding an empty type selector form
 * and one holding a given dimension definition.
 */
package rallemex.iccube.builder.ux.meta.dimension.wizard;

import rallemex.iccube.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.iccube.builder.ux.meta.common.wizard.UxBuilderWizardStep;
import rallemex.iccube.builder.ux.meta.common.wizard.UxBuilderWizardSteps;

public class UxBuilderCreateDimensionWizardSteps extends UxBuilderWizardSteps
{
	public static final String STEP_DIMENSION_TYPE = "wizard.createDimension.dimensionType";
	public static final String STEP_DIMENSION_PROPS = "wizard.createDimension.dimensionProps";
	
	public static UxBuilderWizardStep dimensionTypes()
	{
		// First flag false and the other four true, with an empty selector form as model.
		return( create( STEP_DIMENSION_TYPE,
				false, true, true, true, true,
				new UxBuilderDimensionTypeSelectorForm() ) );
	}
	
	public static UxBuilderWizardStep dimension( IOlapBuilderDimensionDef dimension )
	{
		// All five flags false; the dimension passed in becomes the step's model.
		return( create( STEP_DIMENSION_PROPS,
				false, false, false, false, false,
				dimension ) );
	}
	
}
