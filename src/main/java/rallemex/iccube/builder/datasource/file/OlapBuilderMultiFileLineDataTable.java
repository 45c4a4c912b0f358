/*
 * Describes a JAXB-bound line table whose data comes from several files of a directory connection,
 * chosen by a file filter. The filter string is what `getFileNameForStream` hands to the logic
 * that opens the files. Files are read in name order unless `fileNameSorted` is false, and a
 * file-name column is added only when `addFileNameColumn` is set. `isSingleFile` returns false,
 * which makes the row reader append the current file name to the table name in messages. The three
 * `CdProperty` constants name the editable properties `fileFilter`, `fileNameSorted` and
 * `addFileNameColumn`.
 */
package rallemex.iccube.builder.datasource.file;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.builder.model.def.IOlapBuilderDataSource;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.model.validation.OlapBuilderMultiFileLineDataTableValidator;
import rallemex.iccube.builder.model.validation.OlapBuilderValidator;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "multiFileDataTable")
public class OlapBuilderMultiFileLineDataTable extends OlapBuilderFileLineDataTable {
    public static final CdProperty FILEFILTER = new CdReadWriteProperty(OlapBuilderMultiFileLineDataTable.class, "fileFilter");
    public static final CdProperty FILE_NAME_SORTED = new CdReadWriteProperty(OlapBuilderMultiFileLineDataTable.class, "fileNameSorted");
    public static final CdProperty ADDFILENAME = new CdReadWriteProperty(OlapBuilderMultiFileLineDataTable.class, "addFileNameColumn");

    @XmlAttribute(required = false)
    protected String fileFilter;

    @XmlAttribute(required = false)
    protected Boolean fileNameSorted = true;
    
    @XmlElement(required = false)
    protected boolean addFileNameColumn = false;


    @Override
    protected String getFileNameForStream() {
        return fileFilter;
    }

    @Override
    public boolean isFileNameSorted() {
        return fileNameSorted== null ? true : fileNameSorted;
    }

    @Override
    public String getFullNameForEndUser(OlapRuntimeContext context, OlapBuilderDirectoryConnection connection) {
        // The name shown to users is only the table name; the row reader adds the current file per
        // row instead.
        return getName();
    }

    @Override
    public boolean isSingleFile() {
        return false;
    }

    @Override
    public boolean addRowFileNameColumn() {
        return addFileNameColumn;
    }

    @Override
    public boolean isDiscoveredInDataSource() {
        return false;
    }

    @Override
    public OlapBuilderValidator<IOlapBuilderDataSource<OlapBuilderDirectoryConnection>, IOlapBuilderDataTableDef<OlapBuilderDirectoryConnection>> getValidator() {
        return new OlapBuilderMultiFileLineDataTableValidator();
    }

    public String getFileFilterString() {
        return fileFilter;
    }
}
