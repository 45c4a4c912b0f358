/*
 * A hierarchy with at most one level, created up front, and no all-level, built with schema scope
 * and ancestor fact aggregation enabled. Validation requires exactly one level and no all-level or
 * all-member. The fact indexing level is the last level, which is then also the only one.
 */
package rallemex.iccube.olap.entity.hierarchy;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.enums.OlapMemberOrderByType;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.level.OlapLevel;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapFlatHierarchy extends OlapHierarchy {

  public OlapFlatHierarchy(
      OlapDimension dimension,
      int tupleDimensionalityIndex,
      String name,
      @Nullable String description,
      boolean isBase,
      boolean isCategory,
      @Nullable String levelName) {
    super(
        dimension,
        OlapHierarchyScope.SCHEMA,
        tupleDimensionalityIndex,
        name,
        description,
        isBase,
        isCategory,
        true,
        null,
        null,
        null);
    // With a null level name no level is created, and getLevel then fails on the empty list until
    // a level is added.
    if (levelName != null) {
      addLevel(
          new OlapLevel(
              this,
              levelName,
              null,
              0,
              OlapMemberOrderByType.NONE,
              null,
              true,
              true,
              true));
    }
  }

  @Override
  public boolean isParentChild() {
    return false;
  }

  @Override
  public OlapLevel addLevel(OlapLevel level) {
    // Unlike the multi-level hierarchy, levels are appended without ownership checks or
    // previous/next links.
    levels.add(level);
    return level;
  }

  @Override
  public List<OlapLevel> getLevels() {
    return levels;
  }

  public OlapLevel getLevel() {
    // Returns the first level, which is the only one once validation has passed.
    return levels.get(0);
  }

  @Override
  @Nullable
  public OlapLevel getAllLevel() {
    return null;
  }

  @Override
  public OlapLevel getFactIndexingLevel() {
    return getLastLevel();
  }

  @Override
  public void validateConsistency(OlapBuilderErrorManager errorManager) {
    super.validateConsistency(errorManager);
    OlapNameContext nameContext = errorManager.getNameContext();
    // Fails for zero levels as well as for several.
    if (getLevels().size() != 1) {
      throw new CdProgrammingException("flat hierarchy '"
          + getUniqueName(nameContext)
          + "'"
          + " inconsistency: more than one level.");
    }
    if (getAllLevel() != null) {
      throw new CdProgrammingException("flat hierarchy '"
          + getUniqueName(nameContext)
          + "'"
          + " inconsistency: has a all-level.");
    }
    if (getAllMember() != null) {
      throw new CdProgrammingException("flat hierarchy '"
          + getUniqueName(nameContext)
          + "'"
          + " inconsistency: has a all-member");
    }
  }
}
