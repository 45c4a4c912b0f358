/*
 * Base for tables whose rows come from text lines that a line scanner splits into string arrays.
 * Subclasses supply the line reader, the scanner built on it, the column separator, the comment
 * marker and whether a header exists. Column discovery chains these pieces: the reader feeds the
 * scanner, the first scanned line becomes the header, and a parser turns the header into column
 * definitions. A refresh reuses discovery only when a header is present. The table also carries
 * XML-bound settings for string-to-date conversion, its locale, string trimming and an optional
 * row-number column.
 */
package rallemex.iccube.builder.datasource.file;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdLineReader;
import rallemex.common.xml.CdLocaleXmlAdapter;
import rallemex.iccube.builder.OlapBuilderConnectionPool;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.OlapBuilderAbstractConnection;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.goodies.headerdef.column.OlapBuilderColumnsDefinitionParser;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Common abstract class for line files.
 */
public abstract class OlapBuilderBaseLineDataTable<CONNECTION extends OlapBuilderAbstractConnection> extends OlapBuilderBaseDataTable<CONNECTION>
		implements IOlapBuilderBaseLineDataTable<CONNECTION> {

	/**
	 * Property handles for the settings declared further down, each keyed by the name of its field
	 * on this class.
	 */
	public static final CdProperty STRING_DATE_CONVERTER = new CdReadWriteProperty(OlapBuilderBaseLineDataTable.class, "stringDateConverter");
	/**
	 * Keyed by the same name, "stringDateConverter", as STRING_DATE_CONVERTER; it differs only in
	 * its description name, which gets "NG" appended.
	 */
	public static final CdProperty STRING_DATE_CONVERTER_NG = new CdReadWriteProperty(OlapBuilderBaseLineDataTable.class, "stringDateConverter") {
		@Override
		public String getNameForDescription() {
			return super.getName() + "NG";
		}
	};
	public static final CdProperty STRING_CONVERTER_LOCALE = new CdReadWriteProperty(OlapBuilderBaseLineDataTable.class, "stringConverterLocale");
	public static final CdProperty TRIM_STRINGS = new CdReadWriteProperty(OlapBuilderBaseLineDataTable.class, "trimStrings");
	public static final CdProperty ADD_ROW_NUMBER = new CdReadWriteProperty(OlapBuilderBaseLineDataTable.class, "addRowNumber");

	/** For JAXB */
	protected OlapBuilderBaseLineDataTable() {
	}

	public OlapBuilderBaseLineDataTable(String name) {
		super(name);
	}

	/**
	 * Values in a scanned line arrive as positional string arrays, so column order matters for
	 * these tables.
	 */
	@Override
	public boolean isColumnPositionRelevant() {
		return true;
	}

	@Override
	public boolean addRowFileNameColumn() {
		return false;
	}

	/**
	 * Rebuilds the columns from the header: discovery runs first, then resetColumns receives its
	 * result.
	 */
	public void buildColumnsFromHeader(OlapRuntimeContext rtc, CONNECTION openedConnection, OlapBuilderErrorManager errorManager) {
		List<? extends IOlapBuilderDataColumnDef> discoveredColumns = discoverAllColumns(rtc, openedConnection, errorManager);
		resetColumns(discoveredColumns);
	}

	@Override
	protected final List<? extends IOlapBuilderDataColumnDef> doDiscoverAllColumns(
			OlapRuntimeContext rtc, CONNECTION openedConnection,
			OlapBuilderErrorManager errorManager) {
		// Without a header there are no names to read, so nothing is discovered.
		if (!isWithHeader()) {
			return Collections.emptyList();
		}

		OlapBuilderLineScanner lineScanner = null;
		try {
			// The reader is opened from the connection and wrapped by the subclass's scanner; only
			// the first scanned line is used here.
			lineScanner = createLineScanner(openedConnection, createLineReader(rtc, openedConnection));
			String[] headerNames = lineScanner.nextLine(); // read header line
			if (headerNames != null) {
				// The parser gets the header names plus the flags for extra columns (row number,
				// row file name, partition) and whether quotes are stripped; addRowNumber is read
				// straight from the field.
				return OlapBuilderColumnsDefinitionParser.parse(
						headerNames,
						addRowNumber,
						addRowFileNameColumn(),
						removeQuotesInRowReader(),
						shouldCreatePartitionColumn());
			} else {
				// A null header means the scanner had no line to return; this is recorded as an
				// error rather than thrown.
				errorManager.addError(OlapBuilderErrorCode.EMPTY_HEADER, getName());
			}
		} catch (OlapBuilderErrorException ex) {
			// Errors from opening or scanning are recorded on the manager, and the method then
			// falls through to the empty list.
			errorManager.addError(ex.getError());
		} finally {
			// The scanner is null if creating it failed; once created, it is closed in every
			// outcome.
			if (lineScanner != null) {
				lineScanner.closeQuietly();
			}
		}

		return Collections.emptyList();
	}

	@Override
	protected List<? extends IOlapBuilderDataColumnDef> doDiscoverAllColumnsForRefresh(
			OlapRuntimeContext rtc, CONNECTION connection, OlapBuilderErrorManager errorManager) {

		// A table without a header cannot rediscover names from the file, so a refresh keeps a
		// copy of the columns it already has.
		if (!isWithHeader()) {
			return new ArrayList<>(getAllColumns());
		}

		return discoverAllColumns(rtc, connection, errorManager);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected IOlapBuilderTableRowReader<CONNECTION> doCreateFullTableRowReader(
			OlapBuilderContext ctx,
			OlapBuilderConnectionPool connectionPool,
			int maxRowCount) {
		// The connection is needed only to compute the name shown to users. It goes back to the
		// pool in the finally block even when building the reader throws, and the pool itself is
		// handed to the reader.
		CONNECTION connection = connectionPool.getOrCreateOpenedConnection(ctx.asRuntimeContext(), getDataSource());
		try {
			String fullNameForEndUser = getFullNameForEndUser(ctx.asRuntimeContext(), connection);
			return new OlapBuilderLineDataTableRowReader<CONNECTION>(ctx, connectionPool, maxRowCount, this, fullNameForEndUser);
		} finally {
			connectionPool.releaseOpenedConnection(connection);
		}
	}

	@Override
	public abstract OlapBuilderLineScanner createLineScanner(CONNECTION openedConnection, CdLineReader lineReader);

	@Override
	public abstract CdLineReader createLineReader(OlapRuntimeContext rtc, CONNECTION openedConnection);

	protected abstract String getFullNameForEndUser(OlapRuntimeContext rtc, CONNECTION openedConnection);

	@Nullable
	public abstract String getCommentMarker();

	public abstract String getColumnSeparator();

	@Override
	public abstract boolean isWithHeader();

	@Override
	public boolean removeQuotesInRowReader() {
		return false;
	}

	/**
	 * Package-private hook read by column discovery; it returns false here, so no partition column
	 * is added by default.
	 */
	boolean shouldCreatePartitionColumn() {
		return false;
	}

	/**
	 * With partition columns off by default, reaching this is a programming error; a subclass that
	 * enables partitions must override it.
	 */
	@Override
	public Object calculatePartition(String currentFileName) {
		throw new CdShouldNotBeHereProgrammingException();
	}

	@XmlElement(required = false)
	private String stringDateConverter;

	@Override
	public String getStringDateConverter() {
		return stringDateConverter;
	}

	public void setStringDateConverter(String stringDateConverter) {
		this.stringDateConverter = stringDateConverter;
	}

	/**
	 * Bound under the XML element name stringDateConverterLocale and converted through the locale
	 * adapter.
	 */
	@XmlElement(name = "stringDateConverterLocale")
	@XmlJavaTypeAdapter(CdLocaleXmlAdapter.class)
	private Locale stringConverterLocale;

	@Override
	public Locale getStringConverterLocale() {
		return stringConverterLocale;
	}

	public void setStringConverterLocale(Locale stringDateConverterLocale) {
		this.stringConverterLocale = stringDateConverterLocale;
	}

	/**
	 * Defaults to true, so strings are trimmed unless this is set to false.
	 */
	@XmlElement(required = false)
	private boolean trimStrings = true;

	@Override
	public boolean isTrimStrings() {
		return trimStrings;
	}

	/**
	 * Off by default; it is protected, and column discovery reads it as a field rather than
	 * through addRowNumberColumn.
	 */
	@XmlElement(required = false)
	protected boolean addRowNumber = false;

	@Override
	public boolean addRowNumberColumn() {
		return addRowNumber;
	}

}
