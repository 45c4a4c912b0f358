/*
 * Describes one level of a hierarchy: its key and name columns, uniqueness flags for keys and
 * names, member ordering options, properties and attributes. getKeyColumnsRef and getNameColumnRef
 * return column references, while getKeyColumns and getNameColumn return column definitions;
 * solveReference receives the tabular data to resolve against. Ordering is split across three
 * settings: the order-by type, the order kind, and an optional order for when no key is used.
 */
package rallemex.iccube.builder.model.def;

import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumnRef;
import rallemex.iccube.builder.model.impl.OlapBuilderProperty;
import rallemex.iccube.builder.model.impl.hierarchy.IOlapBuilderBaseHierarchyLevelDef;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.enums.OlapLevelType;
import rallemex.iccube.enums.OlapMemberNotKeyOrder;
import rallemex.iccube.enums.OlapMemberOrderByType;
import rallemex.iccube.enums.OlapMemberOrderKind;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public interface IOlapBuilderHierarchyLevelDef extends IOlapBuilderBaseHierarchyLevelDef, IOlapBuilderReferenceContainer, IOlapBuilderValidationEnabled<IOlapBuilderHierarchyDef, IOlapBuilderHierarchyLevelDef> {

  void setName(String name);

  List<OlapBuilderDataColumnRef> getKeyColumnsRef();

  OlapBuilderDataColumnRef getNameColumnRef();

  List<IOlapBuilderDataColumnDef> getKeyColumns();

  @Nullable IOlapBuilderDataColumnDef getNameColumn();

  boolean isKeyUniqueInLevel();

  boolean isNameUniqueInLevel();

  boolean isNameUniqueInParent();

  boolean ignoreNameCollision();

  OlapMemberOrderByType getOrderMembersByType();

  OlapMemberOrderKind getOrderKind();

  @Nullable OlapMemberNotKeyOrder getOrderNoKey();

  IOlapBuilderDataColumnDef getOrderMembersColumn();

  @Nullable OlapLevelType getLevelType();

  List<IOlapBuilderPropertyDef> getProperties();

  /**
   * Wider list than getProperties, also holding the level's attributes.
   */
  List<IOlapBuilderPropertyDef> getPropertiesAndAttributes();

  @Override
  void solveReference(OlapBuilderReferenceSolver solver, IOlapBuilderTabularDataDef dataTable);

  @Nullable OlapBuilderProperty getOrderByProperty();

  /**
   * Takes no value, so through this interface a caller can only request key uniqueness, never
   * clear it.
   */
  void setKeyUniqueInLevel();

  boolean orderProperties(List<String> sortedUuids);

  boolean checkKeyUnique();

  void setIsFactIndexing(boolean b);

  boolean isFactIndexing();

  /**
   * Like setNameUniqueInLevel, it takes no argument and can only set the flag.
   */
  void setNameUniqueInParent();

  void setNameUniqueInLevel();

  boolean isDoNotValidateEmptyLevel();

  boolean isNameSameAsKey();

  List<OlapBuilderInputType> getKeyTypes();

  @Override
  @Nullable
  String getTooltipForLevel();

  List<IOlapBuilderAttributeDef> getAttributes();

  String getMissingAttributeMemberName();
}
