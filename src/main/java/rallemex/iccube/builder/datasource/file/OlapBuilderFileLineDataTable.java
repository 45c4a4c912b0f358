/*
 * Concrete line table read from files through a directory connection. It scans lines with a
 * reader-based scanner that uses the table's comment marker and column separator. It adds an
 * optional quote-removal flag and its own validator, and asTableName derives the table name from
 * the file name.
 */
package rallemex.iccube.builder.datasource.file;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdLineReader;
import rallemex.iccube.builder.model.def.IOlapBuilderDataSource;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.model.validation.OlapBuilderFileLineDataTableValidator;
import rallemex.iccube.builder.model.validation.OlapBuilderValidator;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "fileDataTable")
public class OlapBuilderFileLineDataTable extends OlapBuilderBaseFileDataTable {

	public static final CdProperty REMOVE_QUOTES = new CdReadWriteProperty(OlapBuilderFileLineDataTable.class, "removeQuotes");

	/** For JAXB */
	public OlapBuilderFileLineDataTable() {
	}

	public OlapBuilderFileLineDataTable(String fileName) {
		super(asTableName(fileName));
	}

	/** If user wants to create table by hand + also known column separator and comment marker. */
	public OlapBuilderFileLineDataTable(String fileName, String columnSeparator, String commentMarker) {
		// Tables built this way always expect a header line.
		super(asTableName(fileName), columnSeparator, commentMarker, true /* withHeader */);
	}

	@Override
	public String getInternalFriendlyTypeName() {
		return "File Table";
	}

	@Override
	public OlapBuilderLineScanner createLineScanner(OlapBuilderDirectoryConnection openedConnection, CdLineReader lineReader) {
		// Each call builds a fresh scanner over the given reader; the connection argument is not
		// used here.
		return new OlapBuilderReaderLineScanner(getName(), lineReader, getCommentMarker(), getColumnSeparator());
	}

	/**
	 * Off by default; removeQuotesInRowReader exposes it, and column discovery passes the same
	 * value to the header parser.
	 */
	@XmlElement(required = false)
	protected boolean removeQuotes = false;

	/**
	 * If <code>true</code>, then all row reader will remove quotes, when reading row.
	 */
	@Override
	public boolean removeQuotesInRowReader() {
		return removeQuotes;
	}

	@SuppressWarnings("unchecked")
	@Override
	public OlapBuilderValidator<IOlapBuilderDataSource<OlapBuilderDirectoryConnection>, IOlapBuilderDataTableDef<OlapBuilderDirectoryConnection>> getValidator() {
		return new OlapBuilderFileLineDataTableValidator();
	}

}
