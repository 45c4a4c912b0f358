/*
 * Builds one dimension row for a schema listing, which JAXB writes as a "row" element. The public
 * constructor takes names, caption, zero-based ordinal, size, default hierarchy and type. It turns
 * them into the reported row by defaulting the caption to the name and shifting the ordinal to
 * start at one. It also fixes the uniqueness, visibility, virtual and read-write flags to the same
 * values for every dimension. The getters then expose the stored state through the dimension
 * interface.
 */
package rallemex.xmla.model.discover.bean;

import rallemex.common.utils.CdStringUtils;
import rallemex.xmla.model.discover.IXmlaMDSchemaDimension;
import rallemex.xmla.model.types.XmlaCubeSource;
import rallemex.xmla.model.types.XmlaDimensionType;
import rallemex.xmla.model.types.XmlaDimensionUniqueSettings;
import rallemex.xmla.model.types.XmlaPropertyVisibility;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jetbrains.annotations.Nullable;

/**
 * With root element "row", each dimension marshals as one row element of the listing.
 */
@XmlRootElement(name = "row")
public class XmlaMDSchemaDimensionBean implements IXmlaMDSchemaDimension {
  @XmlElement(name = "CUBE_SOURCE")
  @XmlJavaTypeAdapter(XmlaCubeSource.Adapter.class)
  private XmlaCubeSource cubeSource;
  @XmlElement(name = "CUBE_NAME")
  private String cubeName;
  @XmlElement(name = "CATALOG_NAME")
  private String catalogName;

  @XmlElement(name = "DIMENSION_NAME")
  private String dimensionName;
  @XmlElement(name = "DIMENSION_UNIQUE_NAME")
  private String dimensionUniqueName;
  @XmlElement(name = "DIMENSION_GUID")
  private String dimensionGuid;
  @XmlElement(name = "DIMENSION_CAPTION")
  private String dimensionCaption;
  /**
   * Holds the one-based position of the dimension in its cube, derived in the constructor from a
   * zero-based argument.
   */
  @XmlElement(name = "DIMENSION_ORDINAL")
  private int dimensionOrdinal;
  @XmlElement(name = "DIMENSION_TYPE")
  private XmlaDimensionType dimensionType;
  @XmlElement(name = "DIMENSION_CARDINALITY")
  private int dimensionCardinality;

  @XmlElement(name = "DEFAULT_HIERARCHY")
  private String defaultHierarchy;

  @XmlElement(name = "DESCRIPTION")
  private String description;
  @XmlElement(name = "IS_VIRTUAL")
  private boolean isVirtual;
  @XmlElement(name = "IS_READWRITE")
  private boolean isReadWrite;

  @XmlElement(name = "DIMENSION_UNIQUE_SETTINGS")
  private XmlaDimensionUniqueSettings dimensionUniqueSettings;

  @XmlElement(name = "DIMENSION_MASTER_NAME")
  private String dimensionMasterUniqueName;
  @XmlElement(name = "DIMENSION_IS_VISIBLE")
  private boolean dimensionIsVisible;
  @XmlElement(name = "DIMENSION_VISIBILITY")
  private XmlaPropertyVisibility dimensionVisibility;

  /**
   * Present only so JAXB can create an instance while unmarshalling; code elsewhere must use the
   * full constructor.
   */
  private XmlaMDSchemaDimensionBean() {
  }

  /**
   * GUID, description, master name, visibility and cube source are not assigned here, so they keep
   * the Java default of null. The size argument is stored unchanged as the cardinality.
   */
  public XmlaMDSchemaDimensionBean(
      String catalogName, String cubeName, String name, String uniqueName,
      @Nullable String caption, int ordinal, int size, String defaultHierarchy, XmlaDimensionType dimensionType) {
    this.catalogName = catalogName;
    this.cubeName = cubeName;
    this.dimensionName = name;
    this.dimensionUniqueName = uniqueName;
    // A null or whitespace-only caption becomes the dimension name, so a dimension "Region"
    // without a caption is reported with caption "Region".
    this.dimensionCaption = CdStringUtils.isNullOrBlank(caption) ? name : caption;
    // The caller's ordinal counts from zero, while the stored value counts from one. For example,
    // 0 becomes 1 and 4 becomes 5. An argument of Integer.MAX_VALUE would wrap to
    // Integer.MIN_VALUE.
    this.dimensionOrdinal = 1 + ordinal;
    this.dimensionCardinality = size;
    this.defaultHierarchy = defaultHierarchy;
    this.dimensionType = dimensionType;

    // These four values do not depend on any argument. Every dimension built through this
    // constructor is reported as member-key unique, visible, not virtual and not read-write.
    this.dimensionUniqueSettings = XmlaDimensionUniqueSettings.MDDIMENSIONS_MEMBER_KEY_UNIQUE;
    this.dimensionIsVisible = true;
    this.isVirtual = false;
    this.isReadWrite = false;
  }

  @Override
  public String getDimensionName() {
    return dimensionName;
  }

  @Override
  public String getDimensionUniqueName() {
    return dimensionUniqueName;
  }

  @Override
  public String getDimensionGuid() {
    return dimensionGuid;
  }

  @Override
  public String getDimensionCaption() {
    return dimensionCaption;
  }

  @Override
  public int getDimensionOrdinal() {
    return dimensionOrdinal;
  }

  @Override
  public XmlaDimensionType getDimensionType() {
    return dimensionType;
  }

  @Override
  public int getDimensionCardinality() {
    return dimensionCardinality;
  }

  @Override
  public String getDefaultHierarchy() {
    return defaultHierarchy;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public boolean getIsVirtual() {
    return isVirtual;
  }

  @Override
  public boolean getIsReadWrite() {
    return isReadWrite;
  }

  @Override
  public XmlaDimensionUniqueSettings getDimensionUniqueSettings() {
    return dimensionUniqueSettings;
  }

  @Override
  public String getDimensionMasterUniqueName() {
    return dimensionMasterUniqueName;
  }

  @Override
  public boolean getDimensionIsVisible() {
    return dimensionIsVisible;
  }

  @Override
  public XmlaPropertyVisibility getDimensionVisibility() {
    return dimensionVisibility;
  }

  @Override
  public String getCatalogName() {
    return catalogName;
  }

  /**
   * No schema field exists, so this always returns null.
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
