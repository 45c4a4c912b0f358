/*
 * Describes an SPSS file data source, stored through JAXB as the element "spssDS" whose attributes
 * hold the file name, encoding and mapper options, each also exposed as an editable property of
 * the same name. Each connection it creates is new and unopened; on open, the connection reads the
 * file name and the options gathered by getMapperOptions. Table discovery caches the opened
 * connection's variable tables together with the file name current at that time.
 * createEmptyDiscoverTable then takes a table's description from that cache, but only while the
 * file name is unchanged.
 */
package rallemex.iccube.builder.datasource.spss;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.iccube.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.iccube.builder.ux.meta.datasource.UxImage;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "spssDS")
public class OlapBuilderSpssDataSource extends OlapBuilderBaseDataSource<OlapBuilderSpssConnection> {

  /**
   * The anonymous subclass reports File as the type for the default editor of the "fileName"
   * property.
   */
  public static final CdProperty FILE = new CdReadWriteProperty(OlapBuilderSpssDataSource.class, "fileName") {
    @Override
    public Class<?> getTypeForDefaultEditor() {
      return File.class;
    }
  };
  public static final CdProperty ENCODING = new CdReadWriteProperty(OlapBuilderSpssDataSource.class, "encoding");
  public static final CdProperty QUESTION_GROUP_LABEL_SEPARATOR = new CdReadWriteProperty(OlapBuilderSpssDataSource.class, "questionGroupLabelSeparator");
  public static final CdProperty QUESTION_GROUP_VARIABLE_SEPARATOR = new CdReadWriteProperty(OlapBuilderSpssDataSource.class, "questionGroupVariableSeparator");
  public static final CdProperty USE_VARIABLE_AS_DIMENSIONNAME = new CdReadWriteProperty(OlapBuilderSpssDataSource.class, "useVariableAsDimensionName");
  public static final CdProperty CREATE_STATS = new CdReadWriteProperty(OlapBuilderSpssDataSource.class, "createStats");
  public static final CdProperty CLEAR_SCHEMA_ON_NEW = new CdReadWriteProperty(OlapBuilderSpssDataSource.class, "clearSchemaOnNew");

  /**
   * The initializers give the defaults for new data sources, and they stay in place when
   * unmarshalling finds no attribute to set.
   */
  @XmlAttribute(name = "questionGroupVariableSeparator", required = true)
  private String questionGroupVariableSeparator = "_";
  @XmlAttribute(name = "questionGroupLabelSeparator", required = true)
  private String questionGroupLabelSeparator = " - ";
  @XmlAttribute(name = "useVariableAsDimensionName", required = true)
  private boolean useVariableAsDimensionName = true;
  @XmlAttribute(name = "createStats", required = true)
  private boolean createStats = true;
  @XmlAttribute(name = "clearSchemaOnNew", required = true)
  private boolean clearSchemaOnNew = true;

  @XmlAttribute(name = "fileName", required = true)
  private String fileName;
  @XmlAttribute(name = "encoding", required = true)
  private String encoding;

  /**
   * Not persisted; filled by discoverAllTablesNames and read by createEmptyDiscoverTable.
   */
  @XmlTransient
  private List<OlapBuilderSpssMappers> cachedRefTable;
  @XmlTransient
  private String cachedFileName;

  /**
   * No-argument constructor for JAXB unmarshalling.
   */
  @SuppressWarnings("unused")
  protected OlapBuilderSpssDataSource() {
  }

  public OlapBuilderSpssDataSource(String name, String description) {
    setNameAndDescription(name, description);
  }

  /**
   * The absolute path is stored, and the name is the file's own name, so "/data/survey.sav" gives
   * the name "survey.sav" with an empty description.
   */
  public OlapBuilderSpssDataSource(File file) {
    fileName = file.getAbsolutePath();
    setNameAndDescription(file.getName(), "");
  }

  @Override
  @Nullable
  protected UxImage getUxTypeImage() {
    // The icon resource is looked up beside the class under its simple name, here
    // "OlapBuilderSpssDataSource.png".
    return new UxImage(getClass(), getClass().getSimpleName() + ".png");
  }

  /**
   * An unset encoding means UTF-8; otherwise Charset.forName throws for an illegal or unsupported
   * name.
   */
  public Charset getEncoding() {
    if (encoding == null) {
      return StandardCharsets.UTF_8;
    }
    return Charset.forName(encoding);
  }

  @Override
  protected String getReportDataSourceType() {
    return "Spss";
  }

  @Override
  protected String getReportDataSourceTypeCaption() {
    return "Spss";
  }

  @Override
  public boolean isDiscoverTablesSupported() {
    return true;
  }

  @Nullable
  @Override
  public List<Class<? extends IOlapBuilderTabularDataDef>> getCreatedTableTypes() {
    return null;
  }

  @Override
  public OlapBuilderSpssConnection createConnection(OlapRuntimeContext context, boolean forceRefresh) {
    // The context and forceRefresh are not used; the returned connection still needs opening.
    return new OlapBuilderSpssConnection(this);
  }

  @Override
  public List<String> discoverAllTablesNames(OlapBuilderSpssConnection openedConnection, boolean filterSystemSchemas, @Nullable String filter) {
    // filterSystemSchemas is ignored; the file name is stored alongside so the cache can later be
    // checked against the current file.
    this.cachedRefTable = openedConnection.getRefTables();
    this.cachedFileName = fileName;

    return openedConnection.discoverAllTablesNames(filter);
  }

  @Override
  public OlapBuilderBaseDataTable<OlapBuilderSpssConnection> createEmptyDiscoverTable(String tableName) {
    StringBuilder description = new StringBuilder();

    // the cached tables are only valid for the file they were discovered from
    if (cachedFileName != null && cachedFileName.equals(this.fileName)) {
      // Only the first variable table with an exactly equal name supplies the description; the
      // data table or a measure table finds none and gets an empty description.
      Optional<OlapBuilderSpssMappers> refTable = cachedRefTable.stream().filter(table -> tableName.equals(table.getTableName())).findFirst();
      refTable.ifPresent(table -> description.append(table.getDescription()));
    } else {
      // Never discovered or the file has changed, so the stale cache is dropped and the
      // description stays empty.
      this.cachedRefTable = null;
    }
    return new OlapBuilderSpssTable(tableName, description.toString());
  }

  public String getFileName() {
    return fileName;
  }

  public OlapBuilderSpssMappersOptions getMapperOptions() {
    // A new options object is built on every call from the current field values, passed in the
    // order variable separator, label separator, then the three flags.
    return new OlapBuilderSpssMappersOptions(questionGroupVariableSeparator, questionGroupLabelSeparator, useVariableAsDimensionName, createStats, clearSchemaOnNew);
  }
}
