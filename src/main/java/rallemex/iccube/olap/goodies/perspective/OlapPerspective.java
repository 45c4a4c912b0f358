/*
 * Describes one named perspective: a view over a cube that can hide cubes, dimensions, measure
 * groups and members, and can rename entities. The definition lines are stored as given.
 * Visibility is held in three sets of hidden entities, filled by the addEntity overloads, together
 * with a member filter that also decides level visibility. The renames feed a naming context that
 * wraps a request's naming context.
 */
package rallemex.iccube.olap.goodies.perspective;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.component.naming.OlapPerspectiveNamesContext;
import rallemex.iccube.olap.component.naming.OlapRequestNamesContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.cube.OlapRegularCube;
import rallemex.iccube.olap.entity.OlapCubeEntity;
import rallemex.iccube.olap.entity.OlapMeasureGroup;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.level.OlapLevel;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class OlapPerspective {

  @Nullable
  private final OlapRegularCube cube;
  private final String name;
  private final boolean isDefault;
  private final List<OlapPerspectiveVisibilityDefinitionLine> visibilityLineDefinitions;
  private final List<OlapPerspectiveRenameDefinitionLine> renameLineDefinitions;
  private final OlapPerspectiveMemberFilter memberFilter;
  private final Set<OlapDimension> invisibleDimensions = new HashSet<>();
  private final Set<OlapCube> invisibleCubes = new HashSet<>();
  private final Set<OlapMeasureGroup> invisibleMeasureGroups = new HashSet<>();
  private final OlapPerspectiveRenames renames;
  private final List<OlapPerspectiveDefaultDefinitionLine> defaultLineDefinitions;

  public OlapPerspective(@Nullable OlapRegularCube cube, boolean isDefault, String name,
      List<OlapPerspectiveVisibilityDefinitionLine> visibilityLineDefinitions,
      List<OlapPerspectiveRenameDefinitionLine> renameLineDefinitions,
      List<OlapPerspectiveDefaultDefinitionLine> defaultLineDefinitions,
      OlapPerspectiveMemberFilter memberFilter,
      OlapPerspectiveRenames renames) {
    // A default perspective never keeps a cube, so getCube returns null for it even when a cube
    // was passed in.
    this.cube = isDefault ? null : cube;
    this.name = name;
    this.isDefault = isDefault;
    this.visibilityLineDefinitions = visibilityLineDefinitions;
    this.renameLineDefinitions = renameLineDefinitions;
    this.defaultLineDefinitions = defaultLineDefinitions;
    this.memberFilter = memberFilter;
    this.renames = renames;
  }

  public List<OlapPerspectiveVisibilityDefinitionLine> getVisibilityLineDefinitions() {
    return visibilityLineDefinitions;
  }

  public List<OlapPerspectiveRenameDefinitionLine> getRenameLineDefinitions() {
    return renameLineDefinitions;
  }

  public List<OlapPerspectiveDefaultDefinitionLine> getDefaultLineDefinitions() {
    return defaultLineDefinitions;
  }

  /**
   * True only when the member filter and the renames both report empty and nothing is hidden.
   */
  public boolean isEmpty() {
    return memberFilter.isEmpty() && renames.isEmpty()
        && invisibleCubes.isEmpty() && invisibleDimensions.isEmpty() && invisibleMeasureGroups.isEmpty();
  }

  public OlapPerspectiveMemberFilter getFilter() {
    return memberFilter;
  }

  public boolean isCubeVisible(OlapCube cube) {
    return !invisibleCubes.contains(cube);
  }

  public boolean isLevelVisible(OlapLevel level) {
    return memberFilter.isAccepting(level);
  }

  public boolean isDimensionVisible(OlapDimension dimension) {
    return !invisibleDimensions.contains(dimension);
  }

  /**
   * A new OlapMeasureGroup is built for the lookup, so the match depends on its equals and
   * hashCode agreeing with the instances stored by addEntity.
   */
  public boolean isMeasureGroupVisible(OlapCube olapCube, String measureGroupName) {
    return !invisibleMeasureGroups.contains(new OlapMeasureGroup(olapCube, measureGroupName));
  }

  /**
   * A visible entry removes the dimension from the hidden set and a hidden one adds it, so the
   * last call wins: hiding and then showing a dimension leaves it visible.
   */
  protected void addEntity(OlapDimension dimension, boolean visible) {
    if (visible) {
      invisibleDimensions.remove(dimension);
    }
    else {
      invisibleDimensions.add(dimension);
    }
  }

  /**
   * Stores the entity's getCube() rather than the entity itself, because that cube is what
   * isCubeVisible looks up.
   */
  protected void addEntity(OlapCubeEntity cube, boolean visible) {
    if (visible) {
      invisibleCubes.remove(cube.getCube());
    }
    else {
      invisibleCubes.add(cube.getCube());
    }
  }

  protected void addEntity(OlapMeasureGroup measureGroup, boolean visible) {
    if (visible) {
      invisibleMeasureGroups.remove(measureGroup);
    }
    else {
      invisibleMeasureGroups.add(measureGroup);
    }
  }

  public boolean isDefault() {
    return isDefault;
  }

  public String getName() {
    return name;
  }

  @Nullable
  public OlapRegularCube getCube() {
    return cube;
  }

  /**
   * Creates a new context on each call, combining the given request context with this
   * perspective's renames.
   */
  public OlapNameContext getNamingContext(OlapRequestNamesContext nameContext) {
    return new OlapPerspectiveNamesContext(nameContext, renames);
  }
}
