/*
 * The ways a data view can link to a dimension. types builds the choices offered for one
 * dimension: NOT_MAPPED comes first and NOT_SPECIFIED last when a default hierarchy exists. The
 * entries in between depend on parent-child, range indexing, time wizard, the key count of the
 * last level and the many-to-many flag. ON_ERROR is never offered by types.
 */
package rallemex.iccube.builder.model.def;

import java.util.ArrayList;
import java.util.List;

public enum OlapBuilderDataViewLinksType {
  NOT_SPECIFIED,
  NOT_MAPPED,
  LAST_LEVEL,
  ALL_LEVELS,
  INTERMEDIATE_LEVEL,
  LEVEL_LIST,
  RANGE_FROM_TO,
  MANY_TO_MANY,
  OLD_GENERATION,
  ON_ERROR;

  public static List<OlapBuilderDataViewLinksType> types(final IOlapBuilderDimensionDef dimension,
                                                         final int lastLevelKeyCount,
                                                         final boolean withManyToMany) {
    final IOlapBuilderHierarchyDef          hierarchy = dimension.getDefaultHierarchy();
    final List<OlapBuilderDataViewLinksType> types     = new ArrayList<>();

    types.add(NOT_MAPPED);
    // With no default hierarchy, only NOT_MAPPED is returned, without even NOT_SPECIFIED.
    if (hierarchy == null) {
      return types;
    }
    types.add(OLD_GENERATION);
    types.add(LAST_LEVEL);
    if (!hierarchy.isParentChild()) {
      types.add(INTERMEDIATE_LEVEL);
    }
    if (withManyToMany) {
      types.add(MANY_TO_MANY);
    }

    // For example, a plain dimension whose last level has exactly one key (lastLevelKeyCount 1)
    // still gets RANGE_FROM_TO.
    if (dimension.isIndexingByRange() || hierarchy.isTimeWizard() || lastLevelKeyCount == 1) {
      types.add(RANGE_FROM_TO);
    }
    if (!dimension.isIndexingByRange()) {
      if (!hierarchy.isParentChild()) {
        types.add(LEVEL_LIST);
      }
      types.add(ALL_LEVELS);
    }

    types.add(NOT_SPECIFIED);

    return types;
  }

  public boolean useToColumns() {
    return this != NOT_MAPPED && this != MANY_TO_MANY;
  }

  public boolean useLevelNames() {
    return this == INTERMEDIATE_LEVEL || this == LEVEL_LIST;
  }
}
