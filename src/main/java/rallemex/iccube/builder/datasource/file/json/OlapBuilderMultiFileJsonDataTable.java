/*
 * JSON table that reads every file accepted by a filter rather than a single url path, serialized
 * as jsonMultiFileDT. Through IBuilderMultiFile it gives OlapBuilderJsonConnection a predicate
 * built from the filter string and a sorted flag. It is not listed among the tables found during
 * data source discovery.
 */
package rallemex.iccube.builder.datasource.file.json;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.builder.datasource.file.OlapBuilderBaseFileDataTable;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.function.Predicate;

@XmlRootElement(name = "jsonMultiFileDT")
public class OlapBuilderMultiFileJsonDataTable
  extends OlapBuilderBaseJsonDataTable
  implements IBuilderMultiFile
{
	// ---------------------------------------------------------------------------------------------------------------------------
	//
	// Properties
	//
	// ---------------------------------------------------------------------------------------------------------------------------
	public static final CdProperty FILEFILTER         = new CdReadWriteProperty(OlapBuilderMultiFileJsonDataTable.class, "fileFilter");
	public static final CdProperty FILE_NAME_SORTED   = new CdReadWriteProperty(OlapBuilderMultiFileJsonDataTable.class, "fileNameSorted");
	public static final CdProperty ADDFILENAME        = new CdReadWriteProperty(OlapBuilderMultiFileJsonDataTable.class, "addFileNameColumn");

	// ---------------------------------------------------------------------------------------------------------------------------
	//
	// Attributes
	//
	// ---------------------------------------------------------------------------------------------------------------------------
	@XmlAttribute(required = false)
	protected String fileFilter;

	@XmlAttribute(required = false)
	protected Boolean fileNameSorted = true;

	/**
	 * Stored as an XML element, unlike the other settings, which are attributes.
	 */
	@XmlElement(required = false)
	protected boolean addFileNameColumn = false;

	@Override
	public boolean isDiscoveredInDataSource()
	{
		// Keeps this table out of the tables found when discovering the data source.
		return false;
	}

	// ---------------------------------------------------------------------------------------------------------------------------
	//
	// IBuilderMultiFile
	//
	// ---------------------------------------------------------------------------------------------------------------------------
	@Override
	public boolean isSorted()
	{
		// The Boolean field is unboxed to the primitive result.
		return this.fileNameSorted;
	}

	@Override
	public Predicate<String> fileFilter()
	{
		// The connection falls back to single-file reading whenever this predicate is null.
		return OlapBuilderBaseFileDataTable.filterAsPredicate(this.fileFilter);
	}
}
