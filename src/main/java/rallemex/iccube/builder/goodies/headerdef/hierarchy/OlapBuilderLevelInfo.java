/*
 * Names one property of a level together with the data column that feeds it, and turns it into a
 * builder property.
 */
package rallemex.iccube.builder.goodies.headerdef.hierarchy;

import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderPropertyDef;
import rallemex.iccube.builder.model.impl.OlapBuilderProperty;

public class OlapBuilderLevelInfo
{
	private final String name;
	private final IOlapBuilderDataColumnDef columnDef;

	public OlapBuilderLevelInfo(String name, IOlapBuilderDataColumnDef columnDef)
	{
		// A null name becomes Name, so a two-token header yields a name property.
		this.name = name == null ? "Name" : name;
		this.columnDef = columnDef;
	}

	public String getName()
	{
		return name;
	}

	public boolean isKey()
	{
		// Case-insensitive prefix test, so Key, KEY2 and keyCode all count as keys.
		return (name != null) && name.toUpperCase().startsWith("KEY");
	}

	public boolean isName()
	{
		// Matches the whole word only, which includes the default Name.
		return "NAME".equalsIgnoreCase(this.name);
	}

	public IOlapBuilderPropertyDef asBuilderProperty()
	{
		return new OlapBuilderProperty(this.name, this.columnDef);
	}

	public IOlapBuilderDataColumnDef asColumn()
	{
		return this.columnDef;
	}
}
