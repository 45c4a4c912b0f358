package rallemex.iccube.builder.model.def;

import rallemex.iccube.enums.OlapMemberOrderByType;

/**
 * Hierarchy whose levels are not defined one by one but follow from the depth of the members;
 * their names come from the level name pattern.
 */
public interface IOlapBuilderBaseParentChildHierarchyDef extends IOlapBuilderHierarchyDef {

  /**
   * One pattern serves every level, since their count follows from the data.
   */
  String getLevelNamePattern();

  OlapMemberOrderByType getOrderMembersByType();
}
