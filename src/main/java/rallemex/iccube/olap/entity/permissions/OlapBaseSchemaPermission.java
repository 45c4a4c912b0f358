/*
 * Provides the shared part of schema permissions: a random identifier and lazily built, cached
 * default members. Subclasses supply the dimension permissions, which the cache builders call the
 * first time defaults are requested for a cube or measure group. Afterwards the cached result is
 * returned without asking the subclass again.
 */
package rallemex.iccube.olap.entity.permissions;

import rallemex.iccube.authorizationx.permissions.schema.OlapRoleDefaultCalcMembers;
import rallemex.iccube.authorizationx.permissions.schema.OlapRoleDefaultMembers;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.facts.OlapFactMeasureGroupSurrogate;
import rallemex.iccube.olap.schema.OlapSchema;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

public abstract class OlapBaseSchemaPermission implements IOlapSchemaPermission {

  /**
   * A fresh random value per instance, so two permission objects never share an identifier even
   * for the same schema.
   */
  private final String uuid = UUID.randomUUID().toString();
  protected final OlapSchema schema;
  /**
   * Concurrent maps let computeIfAbsent build each entry at most once even with parallel requests;
   * a null cube key makes it throw NullPointerException.
   */
  private final Map<OlapCube, OlapRoleDefaultCalcMembers> calcMembersDefaults = new ConcurrentHashMap<>();
  private final Map<OlapCube, OlapRoleDefaultMembers> cubeDefaults = new ConcurrentHashMap<>();
  private final Map<OlapFactMeasureGroupSurrogate, OlapRoleDefaultMembers> measureGroupDefaults = new ConcurrentHashMap<>();

  public OlapBaseSchemaPermission(OlapSchema schema){
    this.schema = schema;
  }

  @Override
  public String getUuid(){
    return uuid;
  }

  @Override
  public OlapRoleDefaultCalcMembers getDefaultAsCalcMembers(OlapCube cube) {
    OlapRoleDefaultCalcMembers defaults = calcMembersDefaults.computeIfAbsent(cube, key -> createDefaultAsCalcMembers(cube));
    return defaults;
  }

  private OlapRoleDefaultCalcMembers createDefaultAsCalcMembers(OlapCube cube) {
    IOlapDimensionsPermission dimensionsPermissions = getDimensionsPermissions(cube);
    OlapRoleDefaultCalcMembers defaults = OlapRoleDefaultCalcMembers.createDefaultAsCalcMembers(dimensionsPermissions, cube);
    return defaults;
  }

  @Override
  public OlapRoleDefaultMembers getDefaults(OlapCube cube, @Nullable OlapFactMeasureGroupSurrogate measureGroup) {
    if(measureGroup != null) {
      // Keyed by the measure group alone, so a later call with the same group but another cube
      // returns the entry built for the first cube.
      OlapRoleDefaultMembers defaults = measureGroupDefaults.computeIfAbsent(measureGroup, key -> createDefaults(cube, measureGroup));
      return defaults;
    }
    OlapRoleDefaultMembers defaults = cubeDefaults.computeIfAbsent(cube, key -> createDefaults(cube, null));
    return defaults;
  }

  private OlapRoleDefaultMembers createDefaults(OlapCube cube, @Nullable OlapFactMeasureGroupSurrogate measureGroup) {
    IOlapDimensionsPermission permissions = getDimensionsPermissions(cube);
    List<OlapDimension> dimensions;
    // Without a measure group the cube's indexing dimensions are used; with one, only that
    // group's, so the two caches can hold different defaults for one cube.
    if (measureGroup == null){
      dimensions = cube.getIndexingDimensions();
    }
    else{
      dimensions = measureGroup.getIndexingDimensions();
    }

    OlapRoleDefaultMembers defaults = OlapRoleDefaultMembers.createDefaults(permissions, dimensions);
    return defaults;
  }

}
