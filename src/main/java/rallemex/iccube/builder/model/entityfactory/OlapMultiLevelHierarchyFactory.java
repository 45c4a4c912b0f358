package rallemex.iccube.builder.model.entityfactory;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchyScope;
import rallemex.iccube.olap.entity.hierarchy.OlapMultiLevelHierarchy;

/**
 * Singleton for creating {@link OlapMultiLevelHierarchy}s
 */
@CdThreadSupport(CdThreadSupportLevel.IMMUTABLE)
public class OlapMultiLevelHierarchyFactory {
  private static final OlapMultiLevelHierarchyFactory INSTANCE = new OlapMultiLevelHierarchyFactory();

  private OlapMultiLevelHierarchyFactory() {
  }

  /**
   * Returns the singleton instance of this factory.
   *
   * @return the singleton instance
   */
  public static OlapMultiLevelHierarchyFactory getInstance() {
    return INSTANCE;
  }

  /**
   * Creates a hierarchy.
   *
   * @param dimension     the dimension within which this Hierarchy lives
   * @param hierarchyDef  hierarchy definition
   * @param allLevel      whether there should be a level for the 'all' member
   * @param allLevelName  the default name of the all member for this hierarchy
   *
   * @return the newly created hierarchy
   */
  public OlapMultiLevelHierarchy create(final OlapDimension dimension,
                                        final IOlapBuilderHierarchyDef hierarchyDef,
                                        final boolean allLevel,
                                        final String allLevelName) {

    final boolean parentChild = hierarchyDef.isParentChild();
    final String hierarchyName = hierarchyDef.getName();
    final boolean isDefault = hierarchyDef.isDefault();
    final int tupleDimensionalityIndex = hierarchyDef.getTupleDimensionalityIndex();

    // Hierarchies built here always have SCHEMA scope, and the seventh argument is fixed to false.
    final OlapMultiLevelHierarchy hierarchy = new OlapMultiLevelHierarchy(dimension,
            OlapHierarchyScope.SCHEMA,
            tupleDimensionalityIndex,
            hierarchyName,
            hierarchyDef.getDescription(),
            isDefault,
            false,
            allLevel,
            allLevelName,
            hierarchyDef.aggrFactOnAncestor(),
            parentChild,
            hierarchyDef.getExcelTimeLineSupport(),
            hierarchyDef.getLocale(),
            hierarchyDef.getFolderName());

    // An attribute hierarchy is linked to the dimension's base hierarchy, which must already exist
    // at this point.
    if (hierarchyDef.isAttributeHierarchy()) {
      hierarchy.setIsAttributeHierarchy(true, dimension.getBaseHierarchyEx());
    }
    return hierarchy;
  }
}
