/*
 * Extends the level-list hierarchy with a level name pattern and member ordering settings: an
 * order type, an order kind and an ordering column. The column is persisted as a reference and
 * resolved into a transient column definition during solveReference. Once it is resolved, and the
 * order type is BY_COLUMN, getOrderMemberProperty supplies an "IcMemberRanking" property, which
 * getPropertiesForBuilder appends to the properties of the requested level. solveReference must
 * therefore run before the ranking property can appear.
 */
package rallemex.iccube.builder.model.impl.hierarchy;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyLevelDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.OlapBuilderAllLevelParsedDefinition;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumnRef;
import rallemex.iccube.builder.model.impl.OlapBuilderProperty;
import rallemex.iccube.enums.OlapMemberOrderByType;
import rallemex.iccube.enums.OlapMemberOrderKind;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;

import org.jetbrains.annotations.Nullable;

public abstract class OlapBuilderCommonExHierarchy extends OlapBuilderCommonHierarchy {

  public static final CdProperty LEVEL_NAME_PATTERN =
      new CdReadWriteProperty(OlapBuilderPathHierarchy.class, "levelNamePattern");
  public static final CdProperty ORDER_MEMBERS_BY_TYPE =
      new CdReadWriteProperty(OlapBuilderPathHierarchy.class, "orderMembersByType");
  public static final CdProperty ORDER_KIND =
      new CdReadWriteProperty(OlapBuilderPathHierarchy.class, "orderKind");
  public static final CdProperty ORDER_MEMBERS_COLUMN =
      new CdReadWriteProperty(OlapBuilderPathHierarchy.class, "orderMembersColumnRef");

  @XmlAttribute(required = true)
  private String levelNamePattern;

  @XmlElement(name = "orderType", required = true)
  private OlapMemberOrderByType orderMembersByType;

  @XmlElement(name = "orderKind", required = true)
  private OlapMemberOrderKind orderKind;

  /**
   * Persisted reference to the ordering column; it is turned into orderMembersColumn by
   * solveReference.
   */
  @XmlElement(name = "orderColumn")
  @Nullable
  private OlapBuilderDataColumnRef orderMembersColumnRef;

  /**
   * Resolved column. It is not persisted, so it stays null after loading until solveReference or
   * setOrderMembersColumn sets it.
   */
  @XmlTransient
  @Nullable
  private IOlapBuilderDataColumnDef orderMembersColumn;

  protected OlapBuilderCommonExHierarchy() {
    super();
  }

  public OlapBuilderCommonExHierarchy(String name, boolean isDefault, OlapBuilderAllLevelParsedDefinition allLevelDef,
                                      IOlapBuilderHierarchyLevelDef... levels) {
    super(name, isDefault, allLevelDef, levels);
  }

  public OlapBuilderCommonExHierarchy(String name, boolean isDefault, IOlapBuilderHierarchyLevelDef[] levels) {
    super(name, isDefault, levels);
  }

  public String getLevelNamePattern() {
    return levelNamePattern;
  }

  public void setLevelNamePattern(String levelNamePattern) {
    this.levelNamePattern = levelNamePattern;
  }

  public OlapMemberOrderByType getOrderMembersByType() {
    return orderMembersByType;
  }

  public void setOrderMembersByType(OlapMemberOrderByType orderMembersByType) {
    this.orderMembersByType = orderMembersByType;
  }

  public OlapMemberOrderKind getOrderKind() {
    return orderKind;
  }

  public void setOrderKind(OlapMemberOrderKind orderKind) {
    this.orderKind = orderKind;
  }

  @Nullable
  public IOlapBuilderDataColumnDef getOrderMembersColumn() {
    return orderMembersColumn;
  }

  /**
   * Sets the resolved column directly; a later solveReference replaces it with the column looked
   * up from orderMembersColumnRef.
   */
  public void setOrderMembersColumn(IOlapBuilderDataColumnDef col) {
    orderMembersColumn = col;
  }

  public void setOrderMembersColumnRef(OlapBuilderDataColumnRef col) {
    orderMembersColumnRef = col;
  }

  @Override
  @Nullable
  protected OlapBuilderProperty getOrderMemberProperty(IOlapBuilderHierarchyLevelDef level) {
    // Both conditions are needed: with BY_COLUMN but no resolved column, no property is added. The
    // same property is built regardless of which level is passed, and a new instance is created on
    // each call.
    if (orderMembersByType == OlapMemberOrderByType.BY_COLUMN && orderMembersColumn != null) {
      return new OlapBuilderProperty("IcMemberRanking", orderMembersColumn);
    }

    return null;
  }

  @Override
  public void solveReference(OlapBuilderReferenceSolver referenceSolver, IOlapBuilderTabularDataDef dataView) {
    // The levels are resolved first, then the ordering column reference is looked up against the
    // same data view.
    super.solveReference(referenceSolver, dataView);
    orderMembersColumn = referenceSolver.getColumn(dataView, this.orderMembersColumnRef);
  }

  @Override
  public boolean mightBeIndexingByOneLevel() {
    return false;
  }

}
