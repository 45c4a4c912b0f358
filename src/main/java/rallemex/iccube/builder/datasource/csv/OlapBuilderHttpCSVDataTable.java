/*
 * A CSV table read from a URL path instead of a file, bound to XML as httpCsvDataTable. The stream
 * name comes from urlPath, and the end-user name is just the table name. Table-cache reading and
 * decoration go through the base class helpers.
 */
package rallemex.iccube.builder.datasource.csv;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.file.OlapBuilderDirectoryConnection;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "httpCsvDataTable")
public class OlapBuilderHttpCSVDataTable extends OlapBuilderCSVDataTable {

    public static final CdProperty URL_PATH = new CdReadWriteProperty(OlapBuilderHttpCSVDataTable.class, "urlPath");

    /**
     * Optional attribute; when it is absent the field stays null, and getFileNameForStream returns
     * null.
     */
    @XmlAttribute(required = false)
    protected String urlPath;

    @Override
    protected String getFileNameForStream() {
        return urlPath;
    }

    @Override
    public String getFullNameForEndUser(OlapRuntimeContext context, OlapBuilderDirectoryConnection connection) {
        // Ignores the context and the connection and shows only the table name.
        return getName();
    }

    @Override
    protected @Nullable IOlapBuilderTableRowReader createRowReaderForTableCacheRead(OlapBuilderContext context) {
        // Unlike the partitioned buffer table, this table offers a table-cache reader, built by
        // the base helper.
        return doCreateRowReaderForTableCacheRead(context);
    }

    @Override
    protected IOlapBuilderTableRowReader decorateRowReaderForTableCache(OlapBuilderContext context, IOlapBuilderTableRowReader reader) {
        return doDecorateRowReaderForTableCache(context, reader);
    }
}
