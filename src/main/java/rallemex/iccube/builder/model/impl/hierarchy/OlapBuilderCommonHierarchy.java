/*
 * Keeps the hierarchy's levels as an ordered, mutable list, bound to XML as "level" elements of
 * type OlapBuilderHierarchyLevel. It provides the editing operations used by the UX: add, remove,
 * lookup by UUID or exact name, and moving a level up or down by one position. getLevels and
 * getLevelsForUX return the live list itself, so changes made through them alter the hierarchy.
 * resetLevelUUIDs plugs into the base resetUUID so that regenerating the hierarchy's UUID also
 * regenerates every level's UUID.
 */
package rallemex.iccube.builder.model.impl.hierarchy;

import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyLevelDef;
import rallemex.iccube.builder.model.impl.OlapBuilderAllLevelParsedDefinition;

import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlElementRefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class OlapBuilderCommonHierarchy extends OlapBuilderBaseWithAllHierarchy {

  /**
   * Initialized empty so that constructors and add methods can append without a null check.
   */
  @XmlElementRefs(value = {@XmlElementRef(name = "level", type = OlapBuilderHierarchyLevel.class)})
  protected List<IOlapBuilderHierarchyLevelDef> levels = new ArrayList<>();

  protected OlapBuilderCommonHierarchy() {
    super();
  }

  protected OlapBuilderCommonHierarchy(String name, boolean isDefault, OlapBuilderAllLevelParsedDefinition allLevelDef) {
    super(name, isDefault, allLevelDef);
  }

  protected OlapBuilderCommonHierarchy(String name, boolean isDefault, IOlapBuilderHierarchyLevelDef... levels) {
    // Without an explicit definition, the All settings come from
    // OlapBuilderAllLevelParsedDefinition.UNDEFINED.
    this(name, isDefault, OlapBuilderAllLevelParsedDefinition.UNDEFINED, levels);
  }

  protected OlapBuilderCommonHierarchy(String name, boolean isDefault, OlapBuilderAllLevelParsedDefinition allLevelDef, List<IOlapBuilderHierarchyLevelDef> levels) {
    this(name, isDefault, allLevelDef);
    // The given levels are copied into this hierarchy's own list, keeping their order.
    this.levels.addAll(levels);
  }


  protected OlapBuilderCommonHierarchy(String name, boolean isDefault, OlapBuilderAllLevelParsedDefinition allLevelDef, IOlapBuilderHierarchyLevelDef... levels) {
    this(name, isDefault, allLevelDef, Arrays.asList(levels));
  }

  @Override
  protected void resetLevelUUIDs() {
    // Called by resetUUID once the hierarchy's own UUID has been regenerated.
    if (levels != null) {
      for (IOlapBuilderHierarchyLevelDef level : levels) {
        level.resetUUID();
      }
    }
  }

  public void addLevel(IOlapBuilderHierarchyLevelDef level) {
    this.levels.add(level);
  }

  @Override
  public boolean removeLevel(IOlapBuilderHierarchyLevelDef level) {
    // Uses List.remove(Object), so it removes the first element equal to the argument and returns
    // false if none is found.
    return this.levels.remove(level);
  }

  @Override
  public List<IOlapBuilderHierarchyLevelDef> getLevels() {
    return levels;
  }

  @Override
  public List<? extends IOlapBuilderBaseHierarchyLevelDef> getLevelsForUX() {
    return levels;
  }

  @Override
  @Nullable
  public IOlapBuilderBaseHierarchyLevelDef getLevelByUUIDForUX(String uuid) {
    // Returns the first level whose UUID equals the argument, or null.
    for (IOlapBuilderHierarchyLevelDef level : levels) {
      if (level.getUUID().equals(uuid)) {
        return level;
      }
    }

    return null;
  }

  @Override
  @Nullable
  public IOlapBuilderBaseHierarchyLevelDef getLevelForUX(String name) {
    for (IOlapBuilderHierarchyLevelDef level : levels) {
      // Matches names exactly, including case, unlike getPropertiesForBuilder, which ignores case.
      if (level.getName().equals(name)) {
        return level;
      }
    }

    return null;
  }

  @Override
  public void addLevelForUX(IOlapBuilderBaseHierarchyLevelDef level) {
    // The argument must also implement IOlapBuilderHierarchyLevelDef, otherwise the cast throws
    // ClassCastException.
    this.levels.add((IOlapBuilderHierarchyLevelDef) level);
  }

  @Override
  public void removeLevelForUX(IOlapBuilderBaseHierarchyLevelDef level) {
    this.levels.remove((IOlapBuilderHierarchyLevelDef) level);
  }

  @Override
  public void moveLevelUp(IOlapBuilderBaseHierarchyLevelDef level) {
    // The position is found by name. Position 0 (already first) and -1 (not found) leave the list
    // unchanged. For example, moving C in [A,B,C] finds position 2, the removal leaves [A,B], and
    // inserting at 1 gives [A,C,B].
    int pos = getLevelPos(level);
    if (pos > 0) {
      this.levels.remove(pos);
      this.levels.add(pos - 1, (IOlapBuilderHierarchyLevelDef) level);
    }
  }

  @Override
  public void moveLevelDown(IOlapBuilderBaseHierarchyLevelDef level) {
    // The last level stays where it is. For example, moving A in [A,B,C] finds position 0, the
    // removal leaves [B,C], and inserting at 1 gives [B,A,C].
    int pos = getLevelPos(level);
    if (pos < this.levels.size() - 1) {
      this.levels.remove(pos);
      this.levels.add(pos + 1, (IOlapBuilderHierarchyLevelDef) level);
    }
  }

  private int getLevelPos(IOlapBuilderBaseHierarchyLevelDef level) {
    // Returns the index of the first level whose name equals the argument's name, or -1. The move
    // methods remove the element at that index and insert the argument object in its new place.
    int pos = -1;

    for (int ii = 0; ii < levels.size(); ii++) {
      IOlapBuilderHierarchyLevelDef tLevel;
      tLevel = this.levels.get(ii);
      if (tLevel.getName().equals(level.getName())) {
        pos = ii;
        break;
      }
    }

    return pos;
  }

}
