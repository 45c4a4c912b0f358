/*
 * Adds an optional All level to the hierarchy: a flag saying whether it exists, All level and All
 * member names that fall back to the base class defaults, and a fact aggregation type. The
 * constructor copies the All settings from a parsed definition. getFactAggregationType and
 * aggrFactOnAncestor treat an unset aggregation type as MEMBER_AND_ANCESTORS.
 */
package rallemex.iccube.builder.model.impl.hierarchy;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.builder.model.impl.OlapBuilderAllLevelParsedDefinition;
import rallemex.iccube.enums.OlapFactHierarchyAggregationType;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

public abstract class OlapBuilderBaseWithAllHierarchy extends OlapBuilderBaseHierarchy {

  public static final CdProperty HAS_ALL_LEVEL = new CdReadWriteProperty(OlapBuilderBaseWithAllHierarchy.class,
      "hasAllLevel");
  public static final CdProperty ALL_LEVEL_NAME =
      new CdReadWriteProperty(OlapBuilderBaseWithAllHierarchy.class, "allLevelName");
  public static final CdProperty ALL_MEMBER_NAME =
      new CdReadWriteProperty(OlapBuilderBaseWithAllHierarchy.class, "allMemberName");
  public static final CdProperty AGGREGATION_TYPE =
      new CdReadWriteProperty(OlapBuilderBaseWithAllHierarchy.class, "factAggregationType");

  @XmlAttribute(required = true)
  protected boolean hasAllLevel;

  @XmlAttribute(required = false)
  protected String allLevelName;

  @XmlAttribute(required = false)
  protected String allMemberName;

  /**
   * Optional element; null means the MEMBER_AND_ANCESTORS default applied by the getters below.
   */
  @XmlElement(required = false)
  private OlapFactHierarchyAggregationType factAggregationType;

  protected OlapBuilderBaseWithAllHierarchy() {
  }

  public OlapBuilderBaseWithAllHierarchy(String name, boolean isDefault, OlapBuilderAllLevelParsedDefinition allLevelDef) {
    super(name, isDefault);
    // The three All settings come from the parsed definition as given; empty names are not
    // replaced until the getters run.
    hasAllLevel = allLevelDef.definesAll();
    allLevelName = allLevelDef.getAllLevelName();
    allMemberName = allLevelDef.getAllMemberName();
  }

  @Override
  public boolean hasAll() {
    return hasAllLevel;
  }

  @Override
  public String getAllLevelName() {
    // A null or empty name falls back, so an allLevelName of "" yields "__All-Level"; the stored
    // field keeps the raw value.
    return allLevelName != null && allLevelName.isEmpty() == false
      ? allLevelName
      : OlapBuilderBaseHierarchy.DEFAULT_ALL_LEVEL_NAME;
  }

  @Override
  public String getAllMemberName() {
    // The same fallback as the All level name: null or "" yields "__All".
    return allMemberName != null && allMemberName.isEmpty() == false
      ? allMemberName
      : OlapBuilderBaseHierarchy.DEFAULT_ALL_MEMBER_NAME;
  }

  public OlapFactHierarchyAggregationType getFactAggregationType() {
    return factAggregationType == null
        ? OlapFactHierarchyAggregationType.MEMBER_AND_ANCESTORS
        : factAggregationType;
  }

  public void setFactAggregationType(OlapFactHierarchyAggregationType factAggregationType) {
    this.factAggregationType = factAggregationType;
  }

  public void setHasAllLevel(boolean hasAllLevel) {
    this.hasAllLevel = hasAllLevel;
  }

  public void setAllLevelName(String allLevelName) {
    this.allLevelName = allLevelName;
  }

  public void setAllMemberName(String allMemberName) {
    this.allMemberName = allMemberName;
  }

  /**
   * Writes the same field as setAllMemberName.
   */
  public void setAllMemberNameForDynHier(String allMemberName) {
    this.allMemberName = allMemberName;
  }

  @Override
  public boolean aggrFactOnAncestor() {
    // True when no type is set or when it is MEMBER_AND_ANCESTORS, which matches the default that
    // getFactAggregationType reports.
    return factAggregationType == null || factAggregationType == OlapFactHierarchyAggregationType.MEMBER_AND_ANCESTORS;
  }

}
