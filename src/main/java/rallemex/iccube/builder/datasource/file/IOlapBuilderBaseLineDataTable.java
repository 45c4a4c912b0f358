/*
 * Declares the settings that a line-based table definition exposes for parsing text rows, such as
 * header, quote removal, trimming, date and locale conversion, extra file-name and row-number
 * columns and the array separator. It also declares the factories that turn an opened connection
 * into a line reader and then into a line scanner.
 */
package rallemex.iccube.builder.datasource.file;

import rallemex.common.utils.CdLineReader;
import rallemex.iccube.builder.datasource.OlapBuilderAbstractConnection;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * All {@link IOlapBuilderDataTableDef def} which treat a line-reader.
 */
public interface IOlapBuilderBaseLineDataTable<CONNECTION extends OlapBuilderAbstractConnection>
	extends IOlapBuilderDataTableDef<CONNECTION> {

	boolean isWithHeader();

	boolean removeQuotesInRowReader();
	
	@Nullable
	String getStringDateConverter();

	@Nullable
	Locale getStringConverterLocale();

	boolean isTrimStrings();

	boolean addRowFileNameColumn();

	boolean addRowNumberColumn();

	String getArrayValueSeparator();

	/**
	 * Line-scanner
	 */
	OlapBuilderLineScanner createLineScanner(CONNECTION openedConnection, CdLineReader rowReader);

//	/////////////////////////////////////////////////////////////////////////////////////////////
//	// Partitioning (by file name pattern) ...
//	/////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	boolean hasTablePartitioning();

	/**
	 * Maps the name of the file being read to the partition value its rows belong to.
	 */
	Object calculatePartition(String currentFileName);

	/**
	 * Builds the line reader from an opened connection; createLineScanner takes such a reader as
	 * its input.
	 */
	CdLineReader createLineReader(OlapRuntimeContext context, CONNECTION openedConnection);
}
