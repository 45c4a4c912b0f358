/*
 * Form backing the data view type choice.
 */
package rallemex.iccube.builder.ux.meta.dataview.wizard;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;

public class UxBuilderDataViewTypeForm
{
	/**
	 * Names the private field type, which getViewType reads.
	 */
	public static final CdProperty TYPE = new CdReadWriteProperty( UxBuilderDataViewTypeForm.class, "type" );

	private String type;
	
	public String getViewType()
	{
		return( type );
	}
}
