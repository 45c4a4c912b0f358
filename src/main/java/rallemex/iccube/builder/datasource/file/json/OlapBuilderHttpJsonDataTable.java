/*
 * JSON table type created on demand when the data source is HTTP-based, serialized as jsonHttpDT.
 * Its two overrides route table-cache reading and row-reader decoration to the do-prefixed helpers
 * of the inherited hierarchy. Other JSON tables keep the inherited versions of these two methods.
 */
package rallemex.iccube.builder.datasource.file.json;

import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTableRowReader;

import jakarta.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "jsonHttpDT")
public class OlapBuilderHttpJsonDataTable extends OlapBuilderBaseJsonDataTable
{
	public OlapBuilderHttpJsonDataTable()
	{
	}

	public OlapBuilderHttpJsonDataTable(String tableName)
	{
		super(tableName);
	}

	// ---------------------------------------------------------------------------------------------------------------------------
	//
	// Methods
	//
	// ---------------------------------------------------------------------------------------------------------------------------
	@Override
	@Nullable
	protected IOlapBuilderTableRowReader createRowReaderForTableCacheRead(OlapBuilderContext builderContext)
	{
		// May return null, as the annotation allows, when no cached rows can be read.
		return doCreateRowReaderForTableCacheRead(builderContext);
	}

	@Override
	protected IOlapBuilderTableRowReader decorateRowReaderForTableCache(OlapBuilderContext builderContext, IOlapBuilderTableRowReader tableRowReader)
	{
		// Wraps the given reader so rows pass through the table cache.
		return doDecorateRowReaderForTableCache(builderContext, tableRowReader);
	}
}
