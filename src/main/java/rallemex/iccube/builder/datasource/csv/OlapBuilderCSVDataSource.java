/*
 * Defines the CSV file data source, bound to XML as fileCSV. It opens CSV connections over a file
 * system and offers one creatable table type, chosen by whether the source is HTTP-based. It also
 * builds empty tables: discovery always yields a plain CSV table, while creation accepts only the
 * HTTP or the multi-file table type.
 */
package rallemex.iccube.builder.datasource.csv;

import rallemex.iccube.builder.common.OlapAbstractFileSystem;
import rallemex.iccube.builder.datasource.file.OlapBuilderAbstractFileDataSource;
import rallemex.iccube.builder.datasource.file.OlapBuilderDirectoryConnection;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.table.OlapBuilderBaseDataTable;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "fileCSV")
public class OlapBuilderCSVDataSource extends OlapBuilderAbstractFileDataSource<OlapBuilderDirectoryConnection> {

    /**
     * Table type offered when the source is HTTP-based.
     */
    @SuppressWarnings("unchecked")
    static final List<Class<? extends IOlapBuilderTabularDataDef>> CREATED_TABLE_TYPES_HTTP = Arrays.asList(
		OlapBuilderHttpCSVDataTable.class
    );

    /**
     * Table type offered for every other source.
     */
    @SuppressWarnings("unchecked")
    static final List<Class<? extends IOlapBuilderTabularDataDef>> CREATED_TABLE_TYPES = Arrays.asList(
        OlapBuilderMultiFilesCSVDataTable.class
    );
	
	public OlapBuilderCSVDataSource() {
        super();
    }

    public OlapBuilderCSVDataSource(String directory) {
        // Passes null as the first base argument along with the directory.
        super(null, directory);
    }

    @Override
    protected String getReportDataSourceType() {
        return "csv";
    }

    @Override
    protected String getReportDataSourceTypeCaption() {
        return "CSV Files";
    }

    @Override
    protected OlapBuilderCSVConnection createConnection(OlapAbstractFileSystem fs) {
        return new OlapBuilderCSVConnection(this, fs);
    }

    @Override
    public @Nullable List<Class<? extends IOlapBuilderTabularDataDef>> getCreatedTableTypes() {
        // The HTTP flag picks between the two single-entry lists, which Arrays.asList makes
        // fixed-size.
        return this.isHttp() ? CREATED_TABLE_TYPES_HTTP : CREATED_TABLE_TYPES;
    }

	@Override
    public OlapBuilderBaseDataTable<OlapBuilderDirectoryConnection> createEmptyDiscoverTable(String tableName) {
        return new OlapBuilderCSVDataTable(tableName);
    }

	@Override
    public OlapBuilderBaseDataTable<OlapBuilderDirectoryConnection>  createEmptyCreateTable(@Nullable Class<IOlapBuilderTabularDataDef> tableType) {
        OlapBuilderBaseDataTable<OlapBuilderDirectoryConnection> table;
		// Class objects are compared with equals, so a null tableType falls through to the error,
		// which then prints "n/a"; any other class also throws.
		if (OlapBuilderHttpCSVDataTable.class.equals(tableType)) {
            table = new OlapBuilderHttpCSVDataTable();
        } else if (OlapBuilderMultiFilesCSVDataTable.class.equals(tableType)) {
            table = new OlapBuilderMultiFilesCSVDataTable();
        } else {
            throw new RuntimeException("internal error : unexpected table type [" + (tableType != null ? tableType.getSimpleName() : "n/a") + "]");
		}
        return table;
	}	
}
