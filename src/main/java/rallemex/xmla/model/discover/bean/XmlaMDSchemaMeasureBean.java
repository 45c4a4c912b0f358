/*
 * Represents one measure row as a JAXB-bound bean. Each annotated private field maps to an
 * upper-case child element of a row element, and each getter returns its field unchanged for
 * IXmlaMDSchemaMeasure. The public constructor copies the names, group, aggregator, expression,
 * visibility and display folder. It also derives the caption and two name-based columns from the
 * measure name and fixes the numeric type columns. The columns it never sets keep null until JAXB
 * fills them: the GUID, units, description, levels list, default format string, visibility enum
 * and cube source.
 */
package rallemex.xmla.model.discover.bean;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.common.utils.CdStringUtils;
import rallemex.xmla.model.discover.IXmlaMDSchemaMeasure;
import rallemex.xmla.model.types.XmlaCubeSource;
import rallemex.xmla.model.types.XmlaMeasureAggregator;
import rallemex.xmla.model.types.XmlaPropertyVisibility;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "row")
public class XmlaMDSchemaMeasureBean implements IXmlaMDSchemaMeasure {

  @XmlElement(name = "MEASURE_NAME")
  private String measureName;
  @XmlElement(name = "MEASURE_UNIQUE_NAME")
  private String measureUniqueName;
  @XmlElement(name = "MEASURE_CAPTION")
  private String measureCaption;
  @XmlElement(name = "MEASURE_GUID")
  private String measureGuid;
  @XmlElement(name = "MEASURE_AGGREGATOR")
  private XmlaMeasureAggregator measureAggregator;
  @XmlElement(name = "DATA_TYPE")
  private CdXmlaSchemaType dataType;
  /**
   * Precision and scale use the boxed Integer and Short types rather than primitives. They can
   * therefore stay null after no-arg construction instead of defaulting to zero.
   */
  @XmlElement(name = "NUMERIC_PRECISION")
  private Integer numericPrecision;
  @XmlElement(name = "NUMERIC_SCALE")
  private Short numericScale;
  @XmlElement(name = "MEASURE_UNITS")
  private String measureUnits;
  @XmlElement(name = "DESCRIPTION")
  private String description;
  @XmlElement(name = "EXPRESSION")
  private String expression;
  @XmlElement(name = "MEASURE_IS_VISIBLE")
  private boolean measureIsVisible;
  @XmlElement(name = "LEVELS_LIST")
  private String levelsList;
  @XmlElement(name = "MEASURE_NAME_SQL_COLUMN_NAME")
  private String measureNameSqlColumnName;
  @XmlElement(name = "MEASURE_UNQUALIFIED_CAPTION")
  private String measureUnqualifiedCaption;
  @XmlElement(name = "MEASUREGROUP_NAME")
  private String measureGroupName;
  @XmlElement(name = "MEASURE_DISPLAY_FOLDER")
  private String measureDisplayFolder;
  @XmlElement(name = "DEFAULT_FORMAT_STRING")
  private String defaultFormatString;
  @XmlElement(name = "MEASURE_VISIBILITY")
  private XmlaPropertyVisibility measureVisibility;
  @XmlElement(name = "CATALOG_NAME")
  private String catalogName;
  @XmlElement(name = "CUBE_NAME")
  private String cubeName;
  @XmlElement(name = "CUBE_SOURCE")
  @XmlJavaTypeAdapter(XmlaCubeSource.Adapter.class)
  private XmlaCubeSource cubeSource;

  /**
   * JAXB uses this constructor to create the bean before it populates the fields from XML. The
   * visibility flag stays false until then.
   */
  public XmlaMDSchemaMeasureBean() {
  }

  /**
   * The caption, group, expression and display folder may be null. Only the caption is replaced by
   * a fallback; the other three are stored as given, null included.
   */
  public XmlaMDSchemaMeasureBean(
      String catalogName, String cubeName,
      String measureName, String measureUniqueName, @Nullable String measureCaption,
      @Nullable String measureGroupName, XmlaMeasureAggregator measureAggregator, @Nullable String expression,
      boolean isVisible, @Nullable String displayFolder
  ) {
    this.catalogName = catalogName;
    this.cubeName = cubeName;
    this.measureName = measureName;
    this.measureUniqueName = measureUniqueName;
    // When CdStringUtils.isNullOrBlank accepts the caption, the measure name is used instead. For
    // example, the name "Sales" with a null caption gives the caption "Sales".
    this.measureCaption = CdStringUtils.isNullOrBlank(measureCaption) ? measureName : measureCaption;
    this.measureGroupName = measureGroupName;
    this.measureAggregator = measureAggregator;
    // Every constructed measure reports the same type columns whatever its aggregator: DBTYPE_R8,
    // precision 16 and scale -1.
    this.dataType = CdXmlaSchemaType.DBTYPE_R8;
    this.numericPrecision = 16;
    this.numericScale = (short) -1;
    this.measureIsVisible = isVisible;
    // Both columns copy the raw measure name, not the caption. So a measure named "Sales" with the
    // caption "Revenue" still has the unqualified caption "Sales".
    this.measureNameSqlColumnName = measureName;
    this.measureUnqualifiedCaption = measureName;
    this.expression = expression;
    this.measureDisplayFolder = displayFolder;
  }

  @Override
  public String getMeasureName() {
    return measureName;
  }

  @Override
  public String getMeasureUniqueName() {
    return measureUniqueName;
  }

  @Override
  public String getMeasureCaption() {
    return measureCaption;
  }

  @Override
  public String getMeasureGuid() {
    return measureGuid;
  }

  @Override
  public XmlaMeasureAggregator getMeasureAggregator() {
    return measureAggregator;
  }

  @Override
  public CdXmlaSchemaType getDataType() {
    return dataType;
  }

  @Override
  public Integer getNumericPrecision() {
    return numericPrecision;
  }

  @Override
  public Short getNumericScale() {
    return numericScale;
  }

  @Override
  public String getMeasureUnits() {
    return measureUnits;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public String getExpression() {
    return expression;
  }

  @Override
  public boolean getMeasureIsVisible() {
    return measureIsVisible;
  }

  @Override
  public String getLevelsList() {
    return levelsList;
  }

  @Override
  public String getMeasureNameSqlColumnName() {
    return measureNameSqlColumnName;
  }

  @Override
  public String getMeasureUnqualifiedCaption() {
    return measureUnqualifiedCaption;
  }

  @Override
  public String getMeasureGroupName() {
    return measureGroupName;
  }

  @Override
  public String getMeasureDisplayFolder() {
    return measureDisplayFolder;
  }

  @Override
  public String getDefaultFormatString() {
    return defaultFormatString;
  }

  @Override
  public XmlaPropertyVisibility getMeasureVisibility() {
    return measureVisibility;
  }

  @Override
  public String getCatalogName() {
    return catalogName;
  }

  /**
   * This always returns null, because no schema name field exists.
   */
  @Override
  public String getSchemaName() {
    return null;
  }

  @Override
  public String getCubeName() {
    return cubeName;
  }

  @Override
  public XmlaCubeSource getCubeSource() {
    return cubeSource;
  }
}
