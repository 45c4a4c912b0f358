/*
 * Connection over a directory file system that turns a JSON table definition into a Gson
 * JsonReader. The table decides whether one file or a filtered set of files is read, and always
 * supplies the encoding.
 */
package rallemex.iccube.builder.datasource.file.json;

import com.google.gson.stream.JsonReader;

import rallemex.iccube.builder.common.OlapAbstractFileSystem;
import rallemex.iccube.builder.datasource.file.OlapBuilderDirectoryConnection;
import rallemex.iccube.builder.datasource.json.base.IOlapBuilderJsonConnection;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;

public class OlapBuilderJsonConnection
	extends OlapBuilderDirectoryConnection<OlapBuilderJsonDataSource>
	implements IOlapBuilderJsonConnection
{
	public OlapBuilderJsonConnection(OlapBuilderJsonDataSource olapBuilderBaseDataSource, OlapAbstractFileSystem fileSystem)
	{
		super(olapBuilderBaseDataSource, fileSystem);
	}

	// ---------------------------------------------------------------------------------------------------------------------------
	//
	// OlapBuilderJsonConnection
	//
	// ---------------------------------------------------------------------------------------------------------------------------
	public JsonReader getJsonReader(OlapRuntimeContext context, OlapBuilderBaseJsonDataTable table)
	{
		// Multi-file reading needs both the interface and a non-null filter; otherwise it falls
		// back to reading the single file at the table's url path.
		if( table instanceof IBuilderMultiFile multiFile && multiFile.fileFilter() != null)
			return this.getUnderlyingFS().createMultiFileJsonReader(context, multiFile.isSorted(), multiFile.fileFilter(), table.getEncoding());

	  return this.getUnderlyingFS().createSingleFileJsonReader(context, table.getUrlPath(), table.getEncoding());
	}
}
