/*
 * Keeps a schema's perspectives, with at most one default perspective and non-default ones wrapped
 * as perspective cubes over their underlying cube. It also caches, per role permission, a wrapper
 * built from that permission and the default perspective. Every schema load, unload, incremental
 * load, script statement or security removal event clears the cache, so wrappers are rebuilt on
 * the next request. Until a perspective has been added, role permissions are returned unchanged.
 */
package rallemex.iccube.olap.goodies.perspective;

import rallemex.iccube.olap.cube.OlapPerspectiveCube;
import rallemex.iccube.olap.cube.OlapRegularCube;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.goodies.perspective.permissions.OlapPerspectiveSchemaPermission;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.iccube.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.iccube.olap.schema.OlapSchemaUnloadPartitionsInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

public class OlapPerspectiveManager {

  private final OlapSchema olapSchema;
  private final List<OlapPerspectiveCube> perspectivesAsCubes = new ArrayList<>();
  private final ConcurrentHashMap<IOlapSchemaPermission, OlapPerspectiveSchemaPermission> schemaPermissionCache = new ConcurrentHashMap<>();
  /**
   * Set once any perspective, default or not, has been added, and never reset here.
   */
  private boolean hasPerspectives = false;
  @Nullable
  private OlapPerspective defaultPerspective;

  public OlapPerspectiveManager(OlapSchema olapSchema) {
    this.olapSchema = olapSchema;
  }

  public void onSchemaPartitionsUnloaded(OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo) {
    schemaPermissionCache.clear();
  }

  public void onSchemaPartitionsLoaded(OlapSchemaLoadPartitionsInfo loadPartitionsInfo) {
    schemaPermissionCache.clear();
  }

  public void onSchemaPartitionsLoadError() {
    schemaPermissionCache.clear();
  }

  public void onSchemaIncrLoaded(OlapSchemaIncrLoadInfo incrLoadInfo) {
    schemaPermissionCache.clear();
  }

  public void onSchemaIncrLoadedOnError() {
    schemaPermissionCache.clear();
  }

  public void onScriptStatementApplied() {
    schemaPermissionCache.clear();
  }

  public void onSecurityPermissionsRemoved() {
    schemaPermissionCache.clear();
  }

  public boolean isEmpty() {
    return !hasPerspectives;
  }

  public int size() {
    // Counts the perspective cubes plus one for the default perspective; for example, two
    // non-default perspectives and a default give 3.
    return perspectivesAsCubes.size() + (defaultPerspective != null ? 1 : 0);
  }

  @Nullable
  public OlapPerspective getDefaultPerspective() {
    return defaultPerspective;
  }

  public List<OlapPerspectiveCube> getCubePerspectives() {
    return perspectivesAsCubes;
  }

  public void addPerspective(OlapPerspective perspective) {
    if (perspective.isDefault()) {
      defaultPerspective = perspective;
    } else {
      OlapRegularCube underlying = perspective.getCube();
      if (underlying == null) {
        // A non-default perspective is exposed as a cube, so it must have an underlying cube to
        // wrap.
        throw new RuntimeException("internal error : missing cube in non-default perspective [" + perspective.getName() + "]");
      }
      perspectivesAsCubes.add(new OlapPerspectiveCube(perspective, underlying));
    }
    hasPerspectives = true;
  }

  public IOlapSchemaPermission decorateWithPerspective(IOlapSchemaPermission rolePermission) {
    if (!hasPerspectives) {
      return rolePermission;
    }
    // The first lookup takes no lock; on a miss, create checks again under the lock so that
    // concurrent misses for the same role end up with one cached wrapper.
    OlapPerspectiveSchemaPermission schemaPermission = schemaPermissionCache.get(rolePermission);
    if (schemaPermission == null) {
      schemaPermission = create(rolePermission);
    }
    return schemaPermission;
  }

  private OlapPerspectiveSchemaPermission create(IOlapSchemaPermission rolePermission) {
    // The map is keyed by the role permission object, so its equals and hashCode decide which
    // roles share a wrapper.
    synchronized (schemaPermissionCache) {
      OlapPerspectiveSchemaPermission schemaPermission = schemaPermissionCache.get(rolePermission);
      if (schemaPermission == null) {
        schemaPermission = new OlapPerspectiveSchemaPermission(olapSchema, rolePermission, defaultPerspective);
        schemaPermissionCache.put(rolePermission, schemaPermission);
      }
      return schemaPermission;
    }
  }
}
