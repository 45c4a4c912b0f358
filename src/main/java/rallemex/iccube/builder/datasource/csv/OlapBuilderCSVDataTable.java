/*
 * Describes a CSV file table whose separator, quote, escape, strict-quote and leading-whitespace
 * settings are XML attributes, each also exposed as a named property. When a read starts,
 * createLineScanner unescapes the three character settings and hands their first characters, with
 * the two flags, to a CSV line scanner. The table always has a header line, no comment marker and
 * no column separator of its own. Its array value separator is chosen to differ from a comma field
 * separator.
 */
package rallemex.iccube.builder.datasource.csv;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdCsvUtils;
import rallemex.common.utils.CdLineReader;
import rallemex.iccube.builder.datasource.file.OlapBuilderBaseFileDataTable;
import rallemex.iccube.builder.datasource.file.OlapBuilderDirectoryConnection;
import rallemex.iccube.builder.datasource.file.OlapBuilderLineScanner;
import rallemex.iccube.builder.model.def.IOlapBuilderDataSource;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.model.validation.OlapBuilderCSVDataTableValidator;
import rallemex.iccube.builder.model.validation.OlapBuilderValidator;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "csvDataTable")
public class OlapBuilderCSVDataTable extends OlapBuilderBaseFileDataTable {

    /**
     * Each property name matches the attribute field of the same name below.
     */
    public static final CdProperty SEPARATOR = new CdReadWriteProperty(OlapBuilderCSVDataTable.class, "csvseparator");
    public static final CdProperty QUOTE_CHAR = new CdReadWriteProperty(OlapBuilderCSVDataTable.class, "csvquotechar");
    public static final CdProperty ESCAPE = new CdReadWriteProperty(OlapBuilderCSVDataTable.class, "csvescape");
    public static final CdProperty STRICT_QUOTES = new CdReadWriteProperty(OlapBuilderCSVDataTable.class, "csvstrictQuotes");
    public static final CdProperty IGNORE_LEADING_WHITESPACE = new CdReadWriteProperty(OlapBuilderCSVDataTable.class, "csvignoreLeadingWhiteSpace");

    /**
     * Kept as written and passed through CdCsvUtils.unescapeJava when scanning starts; only the
     * first character of the result is used.
     */
    @XmlAttribute(required = true)
    private String csvseparator = ",";

    @XmlAttribute(required = true)
    private String csvquotechar = "\"";

    /**
     * Defaults to a single backslash as the escape character.
     */
    @XmlAttribute(required = true)
    private String csvescape = "\\";

    @XmlAttribute(required = true)
    private boolean csvstrictQuotes = false;

    @XmlAttribute(required = true)
    private boolean csvignoreLeadingWhiteSpace = true;

    /**
     * No-argument constructor, needed by JAXB to unmarshal the table.
     */
    public OlapBuilderCSVDataTable() {
        // empty
    }

    public OlapBuilderCSVDataTable(String fileName) {
        super(fileName);
    }

    /**
     * The strict-quote and leading-whitespace flags keep their defaults.
     */
    public OlapBuilderCSVDataTable(String fileName, String separator, String quotechar, String escape) {
        super(fileName);

        this.csvseparator = separator;
        this.csvquotechar = quotechar;
        this.csvescape = escape;
    }

    @Override
    public OlapBuilderLineScanner createLineScanner(OlapBuilderDirectoryConnection openedConnection, CdLineReader lineReader) {

        String csvSeparatorStr = CdCsvUtils.unescapeJava(csvseparator);
        String csvQuoteStr = CdCsvUtils.unescapeJava(csvquotechar);
        String csvEscapeStr = CdCsvUtils.unescapeJava(csvescape);

        // Each unescaped setting must be non-empty, since charAt(0) throws on an empty string; any
        // characters after the first are ignored.
        char separator = csvSeparatorStr.charAt(0);
        char quote = csvQuoteStr.charAt(0);
        char escape = csvEscapeStr.charAt(0);

        return new OlapBuilderCSVLineScanner(getName(), lineReader, separator, quote, escape, csvstrictQuotes, csvignoreLeadingWhiteSpace);
    }

    @Override
    public String getInternalFriendlyTypeName() {
        return "CSV Table";
    }

    public String getCsvseparator() {
        return csvseparator;
    }

    public String getQuotechar() {
        return csvquotechar;
    }

    public String getEscape() {
        return csvescape;
    }

    @Override
    public String getCommentMarker() {
        return null;
    }

    @Override
    public String getArrayValueSeparator() {
        // Compares the raw stored separator: "," gives ";", while ";" or an escaped tab gives ",".
        return ",".equals(getCsvseparator()) ? ";" : ",";
    }

    @Override
    public String getColumnSeparator() {
        return null;
    }

    @Override
    public boolean isWithHeader() {
        // The first line is always read as a header.
        return true;
    }

    @Override
    public OlapBuilderValidator<IOlapBuilderDataSource<OlapBuilderDirectoryConnection>, IOlapBuilderDataTableDef<OlapBuilderDirectoryConnection>> getValidator() {
        return new OlapBuilderCSVDataTableValidator();
    }
}
