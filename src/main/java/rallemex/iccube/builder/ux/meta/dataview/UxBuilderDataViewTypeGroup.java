/*
 * Collects data view types under one group id, keeping them in the order they were added.
 */
package rallemex.iccube.builder.ux.meta.dataview;

import java.util.ArrayList;
import java.util.List;

public class UxBuilderDataViewTypeGroup
{
	private final UxBuilderDataViewTypeGroupId id;
	
	/**
	 * Returned directly by getTypes, so callers see and can change the same list; duplicates are
	 * not rejected.
	 */
	private final List< UxBuilderDataViewType > types;
	
	public UxBuilderDataViewTypeGroup( UxBuilderDataViewTypeGroupId id )
	{
		this.id = id;
		this.types = new ArrayList< UxBuilderDataViewType >();
	}

	public UxBuilderDataViewTypeGroupId getId()
	{
		return id;
	}

	public List< UxBuilderDataViewType > getTypes()
	{
		return types;
	}
	
	public void add( UxBuilderDataViewType type )
	{
		types.add( type );
	}
	
	@Override
	public String toString()
	{
		return id.name(); 
	}
}
