/*
 * File data source whose creatable table types depend on whether it is HTTP-backed. An HTTP source
 * creates only HTTP file tables and any other source only multi-file tables, while discovery
 * always yields a plain file line table. Both factory methods build tables bound to an
 * OlapBuilderDirectoryConnection.
 */
package rallemex.iccube.builder.datasource.file;

import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.table.OlapBuilderBaseDataTable;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * File data source.
 */
@XmlRootElement(name = "fileDS")
public class OlapBuilderFileDataSource extends OlapBuilderAbstractFileDataSource<OlapBuilderDirectoryConnection> {

	public OlapBuilderFileDataSource() {
	}

	public OlapBuilderFileDataSource(String directory) {
		// No XML file is associated when only a directory is given.
		this(null, directory);
	}

	public OlapBuilderFileDataSource(@Nullable File xmlFile, String directory) {
		super(xmlFile, directory);
	}

	@Override
	protected String getReportDataSourceType() {
		return "files";
	}

	@Override
	protected String getReportDataSourceTypeCaption() {
		return "Files";
	}

	// -------------------------------------------------------------------------
	//# Types of tables that can be created

	static final List<Class<? extends IOlapBuilderTabularDataDef>> CREATED_TABLE_TYPES_HTTP =
			Arrays.asList(OlapBuilderHttpFileLineDataTable.class)
			;

	/**
	 * Single-entry lists: getCreatedTableTypes picks one of them by isHttp, and
	 * createEmptyCreateTable accepts exactly these two classes.
	 */
	static final List<Class<? extends IOlapBuilderTabularDataDef>> CREATED_TABLE_TYPES =
			Arrays.asList(OlapBuilderMultiFileLineDataTable.class)
			;

	@Override
	@Nullable
	public List<Class<? extends IOlapBuilderTabularDataDef>> getCreatedTableTypes() {
		return isHttp() ? CREATED_TABLE_TYPES_HTTP : CREATED_TABLE_TYPES;
	}

	@Override
	public OlapBuilderBaseDataTable<OlapBuilderDirectoryConnection> createEmptyDiscoverTable(String name) {
		return new OlapBuilderFileLineDataTable(name);
	}

	@Override
	public OlapBuilderBaseDataTable<OlapBuilderDirectoryConnection> createEmptyCreateTable(@Nullable Class<IOlapBuilderTabularDataDef> tableType) {
		final OlapBuilderBaseDataTable<OlapBuilderDirectoryConnection> newTable;
		// Any other class, including null or OlapBuilderFileLineDataTable itself, fails with a
		// RuntimeException that names the simple class name, or "n/a" for null.
		if (OlapBuilderHttpFileLineDataTable.class.equals(tableType)) {
			newTable = new OlapBuilderHttpFileLineDataTable();
		} else if (OlapBuilderMultiFileLineDataTable.class.equals(tableType)) {
			newTable = new OlapBuilderMultiFileLineDataTable();
		} else {
			// unexpected table type
			throw new RuntimeException("internal error : unexpected table type [" + (tableType != null ? tableType.getSimpleName() : "n/a") + "]");
		}
		return newTable;
	}

}
