/*
 * A hierarchy of ordered levels that may start with an all-level added by the constructor and may
 * be marked parent-child. addLevel keeps the list consistent: each level must belong to this
 * hierarchy, an all-level may only come first, and each new level is linked both ways to the
 * previous last one. Validation applies one of two rule sets, depending on whether an all-level is
 * present. Member iteration and key lookup visit the all-member before the levels. Hollowness is
 * computed by checkAndSetHollow and cached.
 */
package rallemex.iccube.olap.entity.hierarchy;

import rallemex.common.collection.CdAction;
import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderBaseHierarchy;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderExcelTimeLineSupport;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.member.OlapMemberKey;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public class OlapMultiLevelHierarchy extends OlapHierarchy {

  private final boolean parentChild;

  /**
   * Stays false until checkAndSetHollow is called, and isHollow only returns this cached value.
   */
  private boolean isHollow;

  public OlapMultiLevelHierarchy(
      OlapDimension dimension,
      OlapHierarchyScope scope,
      int tupleDimensionalityIndex,
      String name,
      @Nullable String description,
      boolean isBase,
      boolean isCategory,
      boolean addAllLevel,
      @Nullable String allLevelName,
      boolean aggrFactOnAncestor,
      boolean parentChild,
      @Nullable OlapBuilderExcelTimeLineSupport excelTimeLineSupport,
      @Nullable Locale locale,
      @Nullable String folderName) {
    super(
        dimension,
        scope,
        tupleDimensionalityIndex,
        name,
        description,
        isBase,
        isCategory,
        aggrFactOnAncestor,
        excelTimeLineSupport,
        locale,
        folderName);
    if (addAllLevel) {
      // A null or empty all-level name falls back to the builder's default name.
      String levelName =
          (allLevelName == null || allLevelName.isEmpty())
              ? OlapBuilderBaseHierarchy.DEFAULT_ALL_LEVEL_NAME
              : allLevelName;
      // Added before any other level, because addLevel rejects an all-level once the list is
      // non-empty.
      addLevel(OlapLevel.createAllLevel(this, levelName));
    }
    this.parentChild = parentChild;
  }

  @Override
  public boolean isParentChild() {
    return parentChild;
  }

  @Override
  public OlapLevel addLevel(OlapLevel level) {
    if (level.getHierarchy() != this) {
      throw new CdProgrammingException("Level inconsistency.");
    }
    // Rejects an all-level that would not be first, which getAllLevel relies on when it inspects
    // only the first level.
    if (level.isAll() && !levels.isEmpty()) {
      throw new CdProgrammingException("Level inconsistency.");
    }
    // Links before appending: for levels A then B, A's next becomes B and B's previous becomes A.
    if (!levels.isEmpty()) {
      OlapLevel last = levels.get(levels.size() - 1);
      last.setNextLevel(level);
      level.setPreviousLevel(last);
    }
    levels.add(level);
    return level;
  }

  @Override
  public List<OlapLevel> getLevels() {
    return levels;
  }

  @Override
  @Nullable
  public OlapLevel getAllLevel() {
    // An empty list or a non-all first level gives null.
    OlapLevel firstLevel = levels.isEmpty() ? null : levels.get(0);
    return firstLevel != null && firstLevel.isAll() ? firstLevel : null;
  }

  @Override
  public OlapLevel getFactIndexingLevel() {
    return getLastLevel();
  }

  @Override
  public void validateConsistency(OlapBuilderErrorManager errorManager) {
    super.validateConsistency(errorManager);

    // With an all-level, that level must hold exactly one member and an all-member must exist and
    // be all. Without one, there must be at least one level, no all-member, and the unfiltered
    // default member must not be all.
    if (getAllLevel() != null) {
      assertConsistencyForHasAll(errorManager.getNameContext());
    } else {
      assertConsistencyForNotHasAll(errorManager.getNameContext());
    }
  }

  private void assertConsistencyForHasAll(OlapNameContext nameContext) {
    if (getLevels().size() < 1) {
      throw new CdProgrammingException("multi-level (has-all) hierarchy '"
          + getUniqueName(nameContext)
          + "'"
          + " inconsistency: no level.");
    }
    OlapLevel allLevel = getAllLevel();
    if (allLevel == null) {
      throw new CdProgrammingException("multi-level (has-all) hierarchy '"
          + getUniqueName(nameContext)
          + "'"
          + " inconsistency: no all-level.");
    }
    if (!allLevel.isAll()) {
      throw new CdProgrammingException("multi-level (has-all) hierarchy '"
          + getUniqueName(nameContext)
          + "'"
          + " inconsistency: all-level is not all-level.");
    }
    if (allLevel.getMemberCount() != 1) {
      throw new CdProgrammingException("multi-level (has-all) hierarchy '"
          + getUniqueName(nameContext)
          + "'"
          + " inconsistency: all-level has more than one member.");
    }

    OlapMember allMember = getAllMember();
    if (allMember == null) {
      throw new CdProgrammingException("Multilevel (hasAll-1) hierarchy inconsistency.");
    }
    if (!allMember.isAll()) {
      throw new CdProgrammingException("Multilevel (hasAll-2) hierarchy inconsistency.");
    }
  }

  private void assertConsistencyForNotHasAll(OlapNameContext nameContext) {
    if (getLevels().size() < 1) {
      throw new CdProgrammingException("multi-level (no-all) hierarchy '"
          + getUniqueName(nameContext)
          + "'"
          + " inconsistency: no level.");
    }
    if (getAllLevel() != null) {
      throw new CdProgrammingException("multi-level (no-all) hierarchy '"
          + getUniqueName(nameContext)
          + "'"
          + " inconsistency: has all-level");
    }
    if (getAllMember() != null) {
      throw new CdProgrammingException("multi-level (no-all) hierarchy '"
          + getUniqueName(nameContext)
          + "'"
          + " inconsistency: has all-member");
    }
    if (getNonNullDefaultMember(null).isAll()) {
      throw new CdProgrammingException("multi-level (no-all) hierarchy '"
          + getUniqueName(nameContext)
          + "'"
          + " inconsistency: default member is all.");
    }
  }

  @Override
  public void forEachMember(CdAction<OlapMember> action) {
    // The all-member is applied first and all-levels are skipped in the loop. The other levels are
    // walked in order through their data handlers.
    OlapMember allMember = getAllMember();
    if (allMember != null) {
      action.apply(allMember);
    }
    for (OlapLevel level : levels) {
      if (!level.isAll()) {
        level.getDataHandler().forEachMember(action);
      }
    }
  }

  @Nullable
  public OlapMember lookupMemberByKey(Comparable lookupKep) {
    OlapMember allMember = getAllMember();
    // The all-member matches only when its key holds a single value equal to the lookup key. After
    // that each level is searched in order; the first hit wins, and the result is null if none
    // matches.
    if (allMember != null) {
      OlapMemberKey key = allMember.getKey();
      if (key.isSingleValue() && key.getValue().equals(lookupKep)) {
        return allMember;
      }
    }
    for (OlapLevel level : levels) {
      OlapMember lookupMember = level.lookupMemberByKeyValue(lookupKep);
      if (lookupMember != null) {
        return lookupMember;
      }
    }
    return null;
  }

  public void checkAndSetHollow() {
    boolean isHollow = true;
    // The hierarchy is hollow when every non-all level is hollow, so one with no levels or only an
    // all-level counts as hollow. The loop stops at the first level that is not hollow.
    for (int i = 0; i < levels.size(); i++) {
      OlapLevel olapLevel = levels.get(i);
      if (!olapLevel.isAll() && !olapLevel.isHollow()) {
        isHollow = false;
        break;
      }
    }

    this.isHollow = isHollow;
  }

  @Override
  public boolean isHollow() {
    return isHollow;
  }
}
