/*
 * Reads one table's rows from several CSV files instead of one. The fileFilter string is handed to
 * the inherited stream code in place of a single file name, and isSingleFile answers false. The
 * table also answers false to isDiscoveredInDataSource, and its end-user name is simply its own
 * name. Files default to name-sorted order, a per-row file-name column can be switched on, and
 * validation goes to a dedicated multi-CSV validator.
 */
package rallemex.iccube.builder.datasource.csv;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.builder.datasource.file.OlapBuilderDirectoryConnection;
import rallemex.iccube.builder.model.def.IOlapBuilderDataSource;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.model.validation.OlapBuilderMultiCSVDataTableValidator;
import rallemex.iccube.builder.model.validation.OlapBuilderValidator;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * A {@link OlapBuilderCSVDataTable} that reads data from more than one CSV file.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
@XmlRootElement(name = "multiFilesCsvDataTable")
public class OlapBuilderMultiFilesCSVDataTable
  extends OlapBuilderCSVDataTable
{
  // Property keys whose name strings match the fileFilter, fileNameSorted and addFileNameColumn
  // fields below.
  public static final CdProperty FILE_FILTER = new CdReadWriteProperty(OlapBuilderMultiFilesCSVDataTable.class, "fileFilter");

  public static final CdProperty FILE_NAME_SORTED = new CdReadWriteProperty(OlapBuilderMultiFilesCSVDataTable.class, "fileNameSorted");

  public static final CdProperty ADDFILENAME = new CdReadWriteProperty(OlapBuilderMultiFilesCSVDataTable.class, "addFileNameColumn");

  @XmlAttribute(required = false)
  protected String fileFilter;
  // Boxed so it can hold null; isFileNameSorted reads null as true, so sorting stays on unless set
  // to false.
  @XmlAttribute(required = false)
  protected Boolean fileNameSorted = true;

  @XmlElement(required = false)
  protected boolean addFileNameColumn = false;

  @Override
  protected String getFileNameForStream()
  {
    // The filter string, not a concrete file name, goes to the inherited stream code.
    return fileFilter;
  }

  @Override
  public boolean isFileNameSorted()
  {
    return fileNameSorted == null ? true : fileNameSorted;
  }

  @Override
  public String getFullNameForEndUser(OlapRuntimeContext context, OlapBuilderDirectoryConnection connection)
  {
    // Only the table name is returned; the context and connection are not used.
    return getName();
  }

  @Override
  public boolean isSingleFile()
  {
    return false;
  }

  @Override
  public boolean addRowFileNameColumn()
  {
    // When true, each row also carries the name of the file it came from.
    return addFileNameColumn;
  }

  @Override
  public boolean isDiscoveredInDataSource()
  {
    // Answers false, so the table is not treated as one found by the data source's own discovery.
    return false;
  }

  @Override
  public OlapBuilderValidator<IOlapBuilderDataSource<OlapBuilderDirectoryConnection>, IOlapBuilderDataTableDef<OlapBuilderDirectoryConnection>> getValidator()
  {
    return new OlapBuilderMultiCSVDataTableValidator();
  }

  public String getFileFilterString()
  {
    return fileFilter;
  }
}
