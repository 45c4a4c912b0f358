/*
 * Builds one hierarchy row for a schema listing, which JAXB writes as a "row" element of annotated
 * fields. The public constructor takes names, caption, cardinality, members, a zero-based ordinal,
 * visibility, type, display folder and two timeline flags. It derives the caption and a one-based
 * ordinal, then sets fixed structure, uniqueness, sharing, origin and instance-selection values. A
 * final step lets the timeline flags override the origin and visibility. The getters expose the
 * result through the hierarchy interface.
 */
package rallemex.xmla.model.discover.bean;

import rallemex.common.utils.CdStringUtils;
import rallemex.xmla.model.discover.IXmlaMDSchemaHierarchy;
import rallemex.xmla.model.types.XmlaCubeSource;
import rallemex.xmla.model.types.XmlaDimensionType;
import rallemex.xmla.model.types.XmlaHierarchyStructure;
import rallemex.xmla.model.types.XmlaInstanceSelection;
import rallemex.xmla.model.types.XmlaPropertyOrigin;
import rallemex.xmla.model.types.XmlaPropertyVisibility;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jetbrains.annotations.Nullable;

/**
 * With root element "row", every hierarchy marshals as one row element of the listing.
 */
@XmlRootElement(name = "row")
public class XmlaMDSchemaHierarchyBean implements IXmlaMDSchemaHierarchy {
  @XmlElement(name = "DIMENSION_UNIQUE_NAME")
  private String dimensionUniqueName;
  @XmlElement(name = "HIERARCHY_NAME")
  private String hierarchyName;
  @XmlElement(name = "HIERARCHY_UNIQUE_NAME")
  private String hierarchyUniqueName;
  @XmlElement(name = "HIERARCHY_GUID")
  private String hierarchyGuid;
  @XmlElement(name = "HIERARCHY_CAPTION")
  private String hierarchyCaption;
  @XmlElement(name = "DIMENSION_TYPE")
  private XmlaDimensionType dimensionType;
  @XmlElement(name = "HIERARCHY_CARDINALITY")
  private int hierarchyCardinality;
  @XmlElement(name = "DEFAULT_MEMBER")
  private String defaultMember;
  @XmlElement(name = "ALL_MEMBER")
  private String allMember;
  @XmlElement(name = "DESCRIPTION")
  private String description;
  @XmlElement(name = "STRUCTURE")
  private XmlaHierarchyStructure structure;
  @XmlElement(name = "IS_VIRTUAL")
  private boolean isVirtual;
  @XmlElement(name = "IS_READWRITE")
  private boolean isReadwrite;
  /**
   * Kept as a plain int here, where the dimension bean uses an enum-typed field for the same
   * element name. The constructor always sets it to 1.
   */
  @XmlElement(name = "DIMENSION_UNIQUE_SETTINGS")
  private int dimensionUniqueSettings;
  @XmlElement(name = "DIMENSION_MASTER_UNIQUE_NAME")
  private String dimensionMasterUniqueName;
  @XmlElement(name = "DIMENSION_IS_VISIBLE")
  private boolean dimensionIsVisible;
  @XmlElement(name = "HIERARCHY_ORDINAL")
  private int hierarchyOrdinal;
  @XmlElement(name = "DIMENSION_IS_SHARED")
  private boolean dimensionIsShared;
  @XmlElement(name = "HIERARCHY_IS_VISIBLE")
  private boolean hierarchyIsVisible;
  /**
   * The adapter named on XmlaPropertyOrigin decides how the origin is written to and read from
   * XML, including origins built from a raw number in the constructor.
   */
  @XmlElement(name = "HIERARCHY_ORIGIN")
  @XmlJavaTypeAdapter(XmlaPropertyOrigin.Adapter.class)
  private XmlaPropertyOrigin hierarchyOrigin;
  @XmlElement(name = "HIERARCHY_DISPLAY_FOLDER")
  private String hierarchyDisplayFolder;
  @XmlElement(name = "INSTANCE_SELECTION")
  private XmlaInstanceSelection instanceSelection;
  @XmlElement(name = "HIERARCHY_VISIBILITY")
  private XmlaPropertyVisibility hierarchyVisibility;
  @XmlElement(name = "CATALOG_NAME")
  private String catalogName;
  @XmlElement(name = "CUBE_NAME")
  private String cubeName;
  @XmlElement(name = "CUBE_SOURCE")
  @XmlJavaTypeAdapter(XmlaCubeSource.Adapter.class)
  private XmlaCubeSource cubeSource;
  /**
   * Boxed so that it can be absent. The constructor never assigns it, so getGroupingBehavior
   * returns null for beans built in code.
   */
  @XmlElement(name = "GROUPING_BEHAVIOR")
  private Integer groupingBehavior;

  /**
   * Exists so JAXB can create an instance while unmarshalling; code elsewhere must use the full
   * constructor.
   */
  private XmlaMDSchemaHierarchyBean() {
  }

  /**
   * GUID, description, master name, hierarchy visibility, cube source and grouping behaviour are
   * not assigned here and stay null. The two timeline flags are not stored; they only shape origin
   * and visibility at the end.
   */
  public XmlaMDSchemaHierarchyBean(
      String catalogName, String cubeName, String dimensionUniqueName,
      String hierarchyName, String hierarchyUniqueName,
      @Nullable String hierarchyCaption, int hierarchyCardinality,
      @Nullable String defaultMember, String allMember, int hierarchyOrdinal,
      boolean isVisible, XmlaDimensionType dimensionType,
      boolean excelTimeLine, boolean excelTimeLineVisible, String hierarchyDisplayFolder
  ) {
    this.catalogName = catalogName;
    this.cubeName = cubeName;
    this.dimensionUniqueName = dimensionUniqueName;
    this.hierarchyName = hierarchyName;
    this.hierarchyUniqueName = hierarchyUniqueName;
    this.hierarchyDisplayFolder = hierarchyDisplayFolder;
    // A null or whitespace-only caption becomes the hierarchy name, so hierarchy "Year" without a
    // caption reports "Year".
    this.hierarchyCaption = CdStringUtils.isNullOrBlank(hierarchyCaption) ? hierarchyName : hierarchyCaption;
    this.hierarchyCardinality = hierarchyCardinality;
    // Unlike the caption, a null default member gets no fallback and is reported as null.
    this.defaultMember = defaultMember;
    this.allMember = allMember;
    // The caller counts from zero, while the stored value counts from one. For example, an
    // argument of 2 is reported as 3.
    this.hierarchyOrdinal = 1 + hierarchyOrdinal;
    this.dimensionType = dimensionType;

    // These values do not depend on the arguments. Every hierarchy built here is reported as fully
    // balanced, not virtual, not read-write, in a visible shared dimension, user-defined, with no
    // instance selection.
    this.structure = XmlaHierarchyStructure.MD_STRUCTURE_FULLYBALANCED;
    this.isVirtual = false;
    this.isReadwrite = false;
    this.dimensionUniqueSettings = 1;
    this.dimensionIsVisible = true;
    this.dimensionIsShared = true;
    // The caller's flag is the starting visibility; the timeline step below can still turn it off.
    this.hierarchyIsVisible = isVisible;
    this.hierarchyOrigin = XmlaPropertyOrigin.MD_USER_DEFINED;
    this.instanceSelection = XmlaInstanceSelection.MD_INSTANCE_SELECTION_NONE;

    // This step must stay after the defaults above, because it overwrites the origin and
    // visibility they set. With excelTimeLine true, the origin is replaced by one built from 6. If
    // excelTimeLineVisible is also false, the hierarchy is hidden even when isVisible was true.
    // With excelTimeLine false, excelTimeLineVisible has no effect and the user-defined origin and
    // caller's visibility remain.
    if (excelTimeLine) {
      this.hierarchyOrigin = new XmlaPropertyOrigin(6);
      if (!excelTimeLineVisible) {
        this.hierarchyIsVisible = false;
      }
    }
  }

  @Override
  public String getDimensionUniqueName() {
    return dimensionUniqueName;
  }

  @Override
  public String getHierarchyName() {
    return hierarchyName;
  }

  @Override
  public String getHierarchyUniqueName() {
    return hierarchyUniqueName;
  }

  @Override
  public String getHierarchyGuid() {
    return hierarchyGuid;
  }

  @Override
  public String getHierarchyCaption() {
    return hierarchyCaption;
  }

  @Override
  public XmlaDimensionType getDimensionType() {
    return dimensionType;
  }

  @Override
  public int getHierarchyCardinality() {
    return hierarchyCardinality;
  }

  @Override
  public String getDefaultMember() {
    return defaultMember;
  }

  @Override
  public String getAllMember() {
    return allMember;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public XmlaHierarchyStructure getStructure() {
    return structure;
  }

  @Override
  public boolean getIsVirtual() {
    return isVirtual;
  }

  @Override
  public boolean getIsReadwrite() {
    return isReadwrite;
  }

  @Override
  public int getDimensionUniqueSettings() {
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
  public int getHierarchyOrdinal() {
    return hierarchyOrdinal;
  }

  @Override
  public boolean getDimensionIsShared() {
    return dimensionIsShared;
  }

  @Override
  public boolean getHierarchyIsVisible() {
    return hierarchyIsVisible;
  }

  @Override
  public XmlaPropertyOrigin getHierarchyOrigin() {
    return hierarchyOrigin;
  }

  @Override
  public String getHierarchyDisplayFolder() {
    return hierarchyDisplayFolder;
  }

  @Override
  public XmlaInstanceSelection getInstanceSelection() {
    return instanceSelection;
  }

  @Override
  public Integer getGroupingBehavior() {
    return groupingBehavior;
  }

  @Override
  public XmlaPropertyVisibility getHierarchyVisibility() {
    return hierarchyVisibility;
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
