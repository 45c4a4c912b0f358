/*
 * Form holding the dimension type selected in the wizard's first step.
 */
package rallemex.iccube.builder.ux.meta.dimension.wizard;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;

public class UxBuilderDimensionTypeSelectorForm
{
	/**
	 * Names the private field type, which getType returns.
	 */
	public static final CdProperty TYPE = new CdReadWriteProperty( UxBuilderDimensionTypeSelectorForm.class, "type" );

	private String type;
	
	public String getType()
	{
		return( type );
		
	}
}
