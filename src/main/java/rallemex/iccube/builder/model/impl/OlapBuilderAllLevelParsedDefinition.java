/*
 * Holds the level name and member name of a hierarchy's "all" level. The factory methods fill in
 * default names for missing input, and the UNDEFINED constant marks that no all level is defined.
 */
package rallemex.iccube.builder.model.impl;

import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderBaseHierarchy;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

public class OlapBuilderAllLevelParsedDefinition {

  /**
   * Built directly with the private constructor, so it skips the defaults that create applies.
   */
  public static final OlapBuilderAllLevelParsedDefinition UNDEFINED = new OlapBuilderAllLevelParsedDefinition("", "");

  private final String levelName;
  private final String memberName;

  private OlapBuilderAllLevelParsedDefinition(final String levelName, final String memberName) {
    this.levelName = levelName;
    this.memberName = memberName;
  }

  public static OlapBuilderAllLevelParsedDefinition create() {
    return create(null, null);
  }

  public static OlapBuilderAllLevelParsedDefinition create(@Nullable final String levelName, @Nullable final String memberName) {
    // Null or empty input falls back to the hierarchy defaults, so create() and create(null, "")
    // both get the default level name.
    final String allLevelName = StringUtils.isEmpty(levelName) ? OlapBuilderBaseHierarchy.DEFAULT_ALL_LEVEL_NAME : levelName;
    final String allMemberName = StringUtils.isEmpty(memberName) ? OlapBuilderBaseHierarchy.DEFAULT_ALL_MEMBER_NAME : memberName;

    return new OlapBuilderAllLevelParsedDefinition(allLevelName, allMemberName);
  }

  /**
   * equals is not overridden, so this compares identity: only the UNDEFINED instance itself
   * returns false, even against another instance with equal names.
   */
  public boolean definesAll() {
    return !UNDEFINED.equals(this);
  }

  public String getAllLevelName() {
    return levelName;
  }

  public String getAllMemberName() {
    return memberName;
  }
}
