/*
 * Describes one hierarchy level as a JAXB-bound row bean. Each annotated private field maps to an
 * upper-case child element of a row element and is returned unchanged through the
 * IXmlaMDSchemaLevel getters. The public constructor takes the identifying names, caption, number,
 * cardinality, visibility and level type. It then fills several other columns with fixed defaults
 * and applies the timeline flags last, because they override both the origin and the visibility.
 * Fields the constructor never touches keep null or zero unless JAXB fills them. These include the
 * GUID, description, ordering property, SQL column names, visibility enum and cube source.
 */
package rallemex.xmla.model.discover.bean;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.common.utils.CdStringUtils;
import rallemex.xmla.model.discover.IXmlaMDSchemaLevel;
import rallemex.xmla.model.types.XmlaCubeSource;
import rallemex.xmla.model.types.XmlaCustomRollupSettings;
import rallemex.xmla.model.types.XmlaLevelOrigin;
import rallemex.xmla.model.types.XmlaLevelType;
import rallemex.xmla.model.types.XmlaLevelUniqueSetting;
import rallemex.xmla.model.types.XmlaPropertyVisibility;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
@XmlRootElement(name = "row")
public class XmlaMDSchemaLevelBean implements IXmlaMDSchemaLevel {

  @XmlElement(name = "DIMENSION_UNIQUE_NAME")
  private String dimensionUniqueName;
  @XmlElement(name = "HIERARCHY_UNIQUE_NAME")
  private String hierarchyUniqueName;
  @XmlElement(name = "LEVEL_NAME")
  private String levelName;
  @XmlElement(name = "LEVEL_UNIQUE_NAME")
  private String levelUniqueName;
  @XmlElement(name = "LEVEL_GUID")
  private String levelGuid;
  @XmlElement(name = "LEVEL_CAPTION")
  private String levelCaption;
  @XmlElement(name = "LEVEL_NUMBER")
  private int levelNumber;
  @XmlElement(name = "LEVEL_CARDINALITY")
  private int levelCardinality;
  @XmlElement(name = "LEVEL_TYPE")
  private XmlaLevelType levelType;
  @XmlElement(name = "DESCRIPTION")
  private String description;
  @XmlElement(name = "CUSTOM_ROLLUP_SETTINGS")
  private XmlaCustomRollupSettings customRollupSettings;
  /**
   * XmlaLevelUniqueSetting.Adapter converts this value to and from its XML form. The public
   * constructor always sets it to UNDEFINED.
   */
  @XmlElement(name = "LEVEL_UNIQUE_SETTINGS")
  @XmlJavaTypeAdapter(XmlaLevelUniqueSetting.Adapter.class)
  private XmlaLevelUniqueSetting levelUniqueSettings;
  @XmlElement(name = "LEVEL_IS_VISIBLE")
  private boolean levelIsVisible;
  @XmlElement(name = "LEVEL_ORDERING_PROPERTY")
  private String levelOrderingProperty;
  @XmlElement(name = "LEVEL_DBTYPE")
  private CdXmlaSchemaType levelDbtype;
  @XmlElement(name = "LEVEL_MASTER_UNIQUE_NAME")
  private String levelMasterUniqueName;
  @XmlElement(name = "LEVEL_NAME_SQL_COLUMN_NAME")
  private String levelNameSqlColumnName;
  @XmlElement(name = "LEVEL_KEY_SQL_COLUMN_NAME")
  private String levelKeySqlColumnName;
  @XmlElement(name = "LEVEL_UNIQUE_NAME_SQL_COLUMN_NAME")
  private String levelUniqueNameSqlColumnName;
  @XmlElement(name = "LEVEL_ATTRIBUTE_HIERARCHY_NAME")
  private String levelAttributeHierarchyName;
  @XmlElement(name = "LEVEL_KEY_CARDINALITY")
  private int levelKeyCardinality;
  /**
   * XmlaLevelOrigin.Adapter converts this value for XML. The constructor chooses between the
   * user-defined origin and the timeline origin value.
   */
  @XmlElement(name = "LEVEL_ORIGIN")
  @XmlJavaTypeAdapter(XmlaLevelOrigin.Adapter.class)
  private XmlaLevelOrigin levelOrigin;
  @XmlElement(name = "LEVEL_VISIBILITY")
  private XmlaPropertyVisibility levelVisibility;
  @XmlElement(name = "CATALOG_NAME")
  private String catalogName;
  @XmlElement(name = "CUBE_NAME")
  private String cubeName;
  @XmlElement(name = "CUBE_SOURCE")
  @XmlJavaTypeAdapter(XmlaCubeSource.Adapter.class)
  private XmlaCubeSource cubeSource;

  /**
   * This constructor is private because only JAXB, which calls it reflectively, should create an
   * empty level.
   */
  private XmlaMDSchemaLevelBean() {
    // just for jaxb
  }

  public XmlaMDSchemaLevelBean(
      String catalogName, String cubeName,
      String dimensionUniqueName, String hierarchyUniqueName,
      String levelName, String levelUniqueName,
      @Nullable String levelCaption, int levelCardinality, int levelNumber,
      boolean isVisible,
      XmlaLevelType levelType, boolean excelTimeLine, boolean excelTimeLineVisible
  ) {
    this.catalogName = catalogName;
    this.cubeName = cubeName;
    this.dimensionUniqueName = dimensionUniqueName;
    this.hierarchyUniqueName = hierarchyUniqueName;
    this.levelName = levelName;
    this.levelUniqueName = levelUniqueName;
    // When CdStringUtils.isNullOrBlank accepts the caption, the level name is used instead, so a
    // null caption, which the annotation allows, is never stored. For example, levelName "Year"
    // with a null caption gives levelCaption "Year".
    this.levelCaption = CdStringUtils.isNullOrBlank(levelCaption)
        ? levelName
        : levelCaption;
    this.levelNumber = levelNumber;
    this.levelCardinality = levelCardinality;
    this.levelType = levelType;

    // These defaults ignore every argument: each constructed level gets undefined rollup settings,
    // a DBTYPE_WSTR data type, a key cardinality of 1 and undefined unique settings.
    this.customRollupSettings = XmlaCustomRollupSettings.UNDEFINED;
    this.levelIsVisible = isVisible;
    this.levelDbtype = CdXmlaSchemaType.DBTYPE_WSTR;
    this.levelKeyCardinality = 1;
    this.levelUniqueSettings = XmlaLevelUniqueSetting.UNDEFINED;
    // The user-defined origin must be assigned before the timeline branch so that the branch can
    // replace it. Non-timeline levels keep this value.
    this.levelOrigin = XmlaLevelOrigin.MD_ORIGIN_USER_DEFINED;
    // excelTimeLineVisible is read only when excelTimeLine is true, and it can only hide a level,
    // never show one. With isVisible true, excelTimeLine true and excelTimeLineVisible false, the
    // level ends up hidden. With isVisible false, it stays hidden whatever the two flags are.
    if (excelTimeLine) {
      // level origin value used for Excel timeline levels
      this.levelOrigin = new XmlaLevelOrigin(6);
      if (!excelTimeLineVisible) {
        this.levelIsVisible = false;
      }
    }
  }

  @Override
  public String getDimensionUniqueName() {
    return dimensionUniqueName;
  }

  @Override
  public String getHierarchyUniqueName() {
    return hierarchyUniqueName;
  }

  @Override
  public String getLevelName() {
    return levelName;
  }

  @Override
  public String getLevelUniqueName() {
    return levelUniqueName;
  }

  @Override
  public String getLevelGuid() {
    return levelGuid;
  }

  @Override
  public String getLevelCaption() {
    return levelCaption;
  }

  @Override
  public int getLevelNumber() {
    return levelNumber;
  }

  @Override
  public int getLevelCardinality() {
    return levelCardinality;
  }

  @Override
  public XmlaLevelType getLevelType() {
    return levelType;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public XmlaCustomRollupSettings getCustomRollupSettings() {
    return customRollupSettings;
  }

  @Override
  public XmlaLevelUniqueSetting getLevelUniqueSettings() {
    return levelUniqueSettings;
  }

  @Override
  public boolean getLevelIsVisible() {
    return levelIsVisible;
  }

  @Override
  public String getLevelOrderingProperty() {
    return levelOrderingProperty;
  }

  @Override
  public CdXmlaSchemaType getLevelDbtype() {
    return levelDbtype;
  }

  @Override
  public String getLevelMasterUniqueName() {
    return levelMasterUniqueName;
  }

  @Override
  public String getLevelNameSqlColumnName() {
    return levelNameSqlColumnName;
  }

  @Override
  public String getLevelKeySqlColumnName() {
    return levelKeySqlColumnName;
  }

  @Override
  public String getLevelUniqueNameSqlColumnName() {
    return levelUniqueNameSqlColumnName;
  }

  @Override
  public String getLevelAttributeHierarchyName() {
    return levelAttributeHierarchyName;
  }

  @Override
  public int getLevelKeyCardinality() {
    return levelKeyCardinality;
  }

  @Override
  public XmlaLevelOrigin getLevelOrigin() {
    return levelOrigin;
  }

  @Override
  public XmlaPropertyVisibility getLevelVisibility() {
    return levelVisibility;
  }

  @Override
  public String getCatalogName() {
    return catalogName;
  }

  /**
   * This always returns null, because the bean has no schema name field.
   */
  @Override
  public String getSchemaName() {
    return null;
  }

  @Override
  public String getCubeName() {
    return cubeName;
  }

  /**
   * This is null for levels built by the public constructor, since only unmarshalling sets
   * cubeSource.
   */
  @Override
  public XmlaCubeSource getCubeSource() {
    return cubeSource;
  }
}
