/*
 * HTTP variant of the file line table. The XML attribute urlPath serves as the name of the stream
 * to read, and the name shown to users is the table name rather than a resolved path. Creating and
 * decorating the table-cache row reader go to the base class's do-variants.
 */
package rallemex.iccube.builder.datasource.file;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "httpFileDataTable")
public class OlapBuilderHttpFileLineDataTable extends OlapBuilderFileLineDataTable {

	public static final CdProperty URL_PATH = new CdReadWriteProperty(OlapBuilderHttpFileLineDataTable.class, "urlPath");

	@XmlAttribute(required = false)
	protected String urlPath;

	@Override
	protected String getFileNameForStream() {
		// Returns urlPath as it is, which is null when unset.
		return urlPath;
	}

	@Override
	public String getFullNameForEndUser(OlapRuntimeContext rtc, OlapBuilderDirectoryConnection connection) {
		return getName();
	}

	@Override
	@Nullable
	protected IOlapBuilderTableRowReader createRowReaderForTableCacheRead(OlapBuilderContext ctx) {
		return doCreateRowReaderForTableCacheRead(ctx);
	}

	@Override
	protected IOlapBuilderTableRowReader decorateRowReaderForTableCache(OlapBuilderContext ctx, IOlapBuilderTableRowReader rowReader) {
		return doDecorateRowReaderForTableCache(ctx, rowReader);
	}

}
