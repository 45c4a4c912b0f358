/*
 * JSON table type created for tables found while discovering a data source, with no behaviour
 * beyond the base JSON table.
 */
package rallemex.iccube.builder.datasource.file.json;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "jsonFileDT")
public class OlapBuilderFileJsonDataTable extends OlapBuilderBaseJsonDataTable
{
	public OlapBuilderFileJsonDataTable()
	{
	}

	public OlapBuilderFileJsonDataTable(String tableName)
	{
		super(tableName);
	}
}
