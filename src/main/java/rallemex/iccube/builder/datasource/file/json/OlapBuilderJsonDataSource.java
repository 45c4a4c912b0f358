/*
 * JSON data source over a directory, reported to users as type "json". It creates
 * OlapBuilderJsonConnection objects over the file system, which in turn build readers for its
 * tables. Discovered tables become OlapBuilderFileJsonDataTable instances. Manual table creation
 * is offered only for HTTP sources and yields an empty OlapBuilderHttpJsonDataTable.
 */
package rallemex.iccube.builder.datasource.file.json;

import rallemex.common.exception.programming.CdNotImplementedProgrammingException;
import rallemex.iccube.builder.common.OlapAbstractFileSystem;
import rallemex.iccube.builder.datasource.file.OlapBuilderAbstractFileDataSource;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.table.OlapBuilderBaseDataTable;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "jsonDS")
public class OlapBuilderJsonDataSource extends OlapBuilderAbstractFileDataSource<OlapBuilderJsonConnection>
{
	/**
	 * Table types offered for manual creation when the source is HTTP.
	 */
	final static List<Class<? extends IOlapBuilderTabularDataDef>> CREATED_TABLE_TYPES_HTTP = Arrays.asList(
		OlapBuilderHttpJsonDataTable.class);

	/**
	 * Lists the multi-file table type, which createEmptyCreateTable rejects as not implemented.
	 */
	final static List<Class<? extends IOlapBuilderTabularDataDef>> CREATED_TABLE_TYPES = Arrays.asList(
		OlapBuilderMultiFileJsonDataTable.class);

	// ---------------------------------------------------------------------------------------------------------------------------
	//
	// Constructors
	//
	// ---------------------------------------------------------------------------------------------------------------------------
	public OlapBuilderJsonDataSource()
	{
	}

	public OlapBuilderJsonDataSource(String directory)
	{
		this(null, directory);
	}

	public OlapBuilderJsonDataSource(@Nullable File xmlFile, String directory)
	{
		super(xmlFile, directory);
	}

	// ---------------------------------------------------------------------------------------------------------------------------
	//
	// Methods
	//
	// ---------------------------------------------------------------------------------------------------------------------------
	@Override
	protected String getReportDataSourceType()
	{
		return "json";
	}

	@Override
	protected String getReportDataSourceTypeCaption()
	{
		return "Json";
	}

	@Override
	@Nullable
	public List<Class<? extends IOlapBuilderTabularDataDef>> getCreatedTableTypes()
	{
		// Null when the source is not HTTP, so callers must handle a missing list.
		return isHttp() ? CREATED_TABLE_TYPES_HTTP : null;
	}

	@Override
	public OlapBuilderBaseDataTable<OlapBuilderJsonConnection> createEmptyDiscoverTable(String tableName)
	{
		// Every discovered name becomes a plain file JSON table whose url path starts as that
		// name.
		return new OlapBuilderFileJsonDataTable(tableName);
	}

	@Override
	public OlapBuilderBaseDataTable<OlapBuilderJsonConnection> createEmptyCreateTable(@Nullable Class<IOlapBuilderTabularDataDef> tableType)
	{
		// The multi-file type fails here rather than falling through to the generic error, keeping
		// the two failures distinct.
		if( OlapBuilderMultiFileJsonDataTable.class.equals(tableType) )
			throw new CdNotImplementedProgrammingException();

		if( OlapBuilderHttpJsonDataTable.class.equals(tableType) )
		{
			OlapBuilderBaseDataTable<OlapBuilderJsonConnection> table = new OlapBuilderHttpJsonDataTable();
			return table;
		}

		// A null type reports "n/a" in the message, as does any class other than the two checked
		// above.
		throw new RuntimeException("internal error : unexpected table type [" + ((tableType != null) ? tableType.getSimpleName() : "n/a") + "]");
	}

	// ---------------------------------------------------------------------------------------------------------------------------
	//
	// OlapBuilderAbstractDataSource
	//
	// ---------------------------------------------------------------------------------------------------------------------------
	@Override
	protected OlapBuilderJsonConnection createConnection(OlapAbstractFileSystem fs)
	{
		// Each connection is bound to this source and to the given file system.
		return new OlapBuilderJsonConnection(this, fs);
	}
}
