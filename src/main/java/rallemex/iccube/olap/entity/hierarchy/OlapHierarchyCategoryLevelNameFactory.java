/*
 * Builds level names from a pattern by replacing the hierarchy-name and level-depth placeholders
 * with the hierarchy's default-context name and the given depth.
 */
package rallemex.iccube.olap.entity.hierarchy;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.level.IOlapLevelNameFactory;

public class OlapHierarchyCategoryLevelNameFactory implements IOlapLevelNameFactory {

  public static final String DEFAULT_DEFAULT_MEMBER_NAME = "All-M";

  public static final String LEVEL_NAME_PATTERN_PROP_HIERARCHY_NAME = "${hierarchyName}";

  public static final String LEVEL_NAME_PATTERN_PROP_LEVEL_DEPTH = "${levelDepth}";

  public static final String DEFAULT_LEVEL_NAME_PATTERN =
      "L - " + LEVEL_NAME_PATTERN_PROP_HIERARCHY_NAME + " - " + LEVEL_NAME_PATTERN_PROP_LEVEL_DEPTH;

  private final OlapHierarchy hierarchy;
  private final String pattern;

  public OlapHierarchyCategoryLevelNameFactory(OlapHierarchy hierarchy) {
    this(hierarchy, DEFAULT_LEVEL_NAME_PATTERN);
  }

  public OlapHierarchyCategoryLevelNameFactory(OlapHierarchy hierarchy, String pattern) {
    this.hierarchy = hierarchy;
    this.pattern = pattern;
  }

  @Override
  public String createLevelName(int depth) {
    // Every occurrence of each placeholder is replaced and all other text is kept; for hierarchy
    // Geo and depth 2 the default pattern gives L - Geo - 2.
    String name = pattern;
    name =
        name.replace(
            LEVEL_NAME_PATTERN_PROP_HIERARCHY_NAME,
            hierarchy.getName(OlapNameContext.DEFAULT_VALUES));
    name = name.replace(LEVEL_NAME_PATTERN_PROP_LEVEL_DEPTH, "" + depth);
    return name;
  }
}
