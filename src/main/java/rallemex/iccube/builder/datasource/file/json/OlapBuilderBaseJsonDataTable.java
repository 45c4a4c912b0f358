/*
 * Describes a JSON-backed table: where its data lives (url path), which nested object holds the
 * rows (dotted root), which field name marks an error, and the text encoding. Column discovery
 * opens a reader, either over the inline prototype text or over the real data through the
 * connection. It hands that reader to GsonTableColumnBuilder with the root path, the error matcher
 * and a row limit, then orders the result. Full loads go through OlapBuilderJsonTableRowReader,
 * which gets this table and uses executeRequest to obtain its reader. The attributes are
 * JAXB-serialized fields, each paired with a CdProperty named after it.
 */
package rallemex.iccube.builder.datasource.file.json;

import com.google.gson.stream.JsonReader;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdJson;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.OlapBuilderConnectionPool;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.json.base.IOlapBuilderJsonDataTable;
import rallemex.iccube.builder.datasource.json.base.OlapBuilderJsonTableRowReader;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderNamedDef;
import rallemex.iccube.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.iccube.gson.GsonTableColumnBuilder;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;

import java.io.StringReader;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

@XmlAccessorType( XmlAccessType.FIELD )
public abstract class OlapBuilderBaseJsonDataTable
	extends OlapBuilderBaseDataTable<OlapBuilderJsonConnection>
	implements IOlapBuilderJsonDataTable<OlapBuilderJsonConnection>
{
	// ---------------------------------------------------------------------------------------------------------------------------
	//
	// Properties
	//
	// ---------------------------------------------------------------------------------------------------------------------------
	public static final CdProperty JSON_ROOT            = new CdReadWriteProperty(OlapBuilderBaseJsonDataTable.class, "jsonRoot");
	public static final CdProperty ERROR_MATCHER        = new CdReadWriteProperty(OlapBuilderBaseJsonDataTable.class, "errorMatcher");
	public static final CdProperty ENCODING             = new CdReadWriteProperty(OlapBuilderBaseJsonDataTable.class, "encoding");
	public static final CdProperty URL_PATH             = new CdReadWriteProperty(OlapBuilderBaseJsonDataTable.class, "urlPath");
	/**
	 * Caps how many rows column discovery samples; the same value is passed as the row count when
	 * discovery reads real data.
	 */
	public static final CdProperty COLUMN_DISCOVER_ROWS_LIMIT = new CdReadWriteProperty(OlapBuilderBaseJsonDataTable.class, "columnDiscoverRowsLimit");

	/**
	 * Overrides the editor type so this property is edited as JSON rather than as a plain string.
	 */
	public static final CdProperty PROTOTYPE            = new CdReadWriteProperty(OlapBuilderBaseJsonDataTable.class, "jsonPrototype")
	{
		@Override
		public Class<?> getTypeForDefaultEditor()
		{
			return CdJson.class;
		}
	};

	// ---------------------------------------------------------------------------------------------------------------------------
	//
	// Attributes
	//
	// ---------------------------------------------------------------------------------------------------------------------------
	@XmlAttribute
	private String urlPath;

	@XmlAttribute
	private String jsonRoot;

	@XmlAttribute
	private String errorMatcher;

	@XmlAttribute
	private String encoding = "UTF8";

	@XmlAttribute
	private int columnDiscoverRowsLimit = 5;

	/**
	 * When non-blank, column discovery parses this text instead of reading the data source.
	 */
	@XmlAttribute
	private String jsonPrototype;

	// ---------------------------------------------------------------------------------------------------------------------------
	//
	// Constructors
	//
	// ---------------------------------------------------------------------------------------------------------------------------
	public OlapBuilderBaseJsonDataTable()
	{
	}

	public OlapBuilderBaseJsonDataTable(String tableName)
	{
		super(tableName);
		// Starts the path as the table name; getUrlPath falls back to the name anyway if this is
		// later cleared.
		this.urlPath = tableName;
	}

	// ---------------------------------------------------------------------------------------------------------------------------
	//
	// Inner API for json table
	//
	// ---------------------------------------------------------------------------------------------------------------------------
	@Override
	public boolean isNameReadOnly()
	{
		return false;
	}

	@Override
	public String[] getDocRoot()
	{
		// Splits the dotted root into path segments, e.g. "data.items" gives ["data", "items"]; a
		// null or blank root gives an empty array, meaning the document top level.
		return CdStringUtils.isNullOrBlank(this.jsonRoot)
			? new String[0]
			: this.jsonRoot.split("\\.");
	}

	@Override
	public boolean tagMatchesError(String jsonFieldName)
	{
		// Exact, case-sensitive match; with a blank matcher no field is ever treated as an error.
		return CdStringUtils.isNotNullAndNotBlank(errorMatcher) && errorMatcher.equals(jsonFieldName);
	}

	// ---------------------------------------------------------------------------------------------------------------------------
	//
	// OlapBuilderBaseDataTable
	//
	// ---------------------------------------------------------------------------------------------------------------------------
	@Override
	protected IOlapBuilderTableRowReader<OlapBuilderJsonConnection> doCreateFullTableRowReader(
		OlapBuilderContext builderContext, OlapBuilderConnectionPool connectionPool, int maxRowCount)
	{
		return new OlapBuilderJsonTableRowReader<>(builderContext, connectionPool, maxRowCount, this, getName());
	}

	public String getEncoding()
	{
		return CdStringUtils.isNullOrBlank(this.encoding) ? "UTF8" : this.encoding;
	}

	@Override
	protected List<? extends IOlapBuilderDataColumnDef> doDiscoverAllColumns(
		OlapRuntimeContext context,
		OlapBuilderJsonConnection openedConnection,
		OlapBuilderErrorManager errorManager) throws Exception
	{
		final List<IOlapBuilderDataColumnDef> cols;
		try (JsonReader reader = getReaderForColumnDiscover(context, openedConnection)) {
			// The try-with-resources closes the reader as soon as the columns are built, before
			// sorting.
			cols = GsonTableColumnBuilder.getColumns(reader,  getDocRoot(), this::tagMatchesError, columnDiscoverRowsLimit);
		}

		// order columns : selected ones first, then sorted by name
		cols.sort(
			Comparator.comparing(IOlapBuilderDataColumnDef::isSelected).reversed()
			.thenComparing((Function<IOlapBuilderDataColumnDef, String>) IOlapBuilderNamedDef::getName));

		return cols;
	}

	@Override
	public Supplier<JsonReader> executeRequest(OlapRuntimeContext context, OlapBuilderJsonConnection connection, int maxRowCount)
	{
		// The supplier hands out the single reader on the first get() and null on every later
		// call, because poll on an empty queue returns null.
		LinkedList<JsonReader> queue = new LinkedList<>();
		queue.add(connection.getJsonReader(context, this));
		return queue::poll;
	}

	// uses the json prototype when defined, otherwise reads the actual data
	private JsonReader getReaderForColumnDiscover( OlapRuntimeContext context, OlapBuilderJsonConnection openedConnection)
	{
		// Without a prototype, discovery reads the real source through the same request path as a
		// full load.
		if( CdStringUtils.isNullOrBlank(this.jsonPrototype) )
		  return executeRequest(context, openedConnection, columnDiscoverRowsLimit).get();

		return new JsonReader(new StringReader(jsonPrototype));
	}

	@Override
	protected List<? extends IOlapBuilderDataColumnDef> doDiscoverAllColumnsForRefresh(
		OlapRuntimeContext context,
		OlapBuilderJsonConnection connection,
		OlapBuilderErrorManager errorManager
	)
	{
		// Refresh rediscovers columns through discoverAllColumns.
		return discoverAllColumns(context, connection, errorManager);
	}

	public String getUrlPath()
	{
		// A blank path means the table name itself is the path.
		return CdStringUtils.isNullOrBlank(urlPath) ? getName() : urlPath;
	}
}
