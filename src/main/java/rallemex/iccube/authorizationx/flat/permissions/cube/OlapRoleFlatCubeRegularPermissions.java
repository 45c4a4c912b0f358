/*
 * Answers cube-level permission questions for one role. The read-only and read-write flags are
 * delegated to the stored access object. Measure-group checks are matched without regard to case
 * against names captured once in the constructor.
 */
package rallemex.iccube.authorizationx.flat.permissions.cube;

import rallemex.iccube.authorization.permissions.common.OlapRoleAccess;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.OlapMeasureGroup;
import rallemex.iccube.olap.entity.permissions.IOlapCubePermission;

import java.util.HashSet;
import java.util.Set;

public class OlapRoleFlatCubeRegularPermissions implements IOlapCubePermission {
  private OlapCube cube;
  private OlapRoleAccess access;
  private Set<String> authorizedMeasureGroupNames;

  public OlapRoleFlatCubeRegularPermissions(OlapCube cube,
                                            OlapRoleAccess access,
                                            Set<OlapMeasureGroup> authorizedMeasureGroups) {
    this.cube = cube;
    this.access = access;
    // Names are lowercased here and in isMeasureGroupAuthorized, so a group named "Sales" matches
    // a query for "SALES"; groups whose names differ only in case collapse into one entry.
    this.authorizedMeasureGroupNames = new HashSet<>();
    for (OlapMeasureGroup m : authorizedMeasureGroups) {
      this.authorizedMeasureGroupNames.add(m.getName().toLowerCase());
    }
  }

  @Override
  public OlapCube getCube() {
    return cube;
  }

  @Override
  public boolean isReadOnly() {
    return access.isReadOnly();
  }

  @Override
  public boolean isReadWrite() {
    return access.isReadWrite();
  }

  @Override
  public boolean isMeasureGroupAuthorized(String measureGroupName) {
    // Requires a non-null name; with no authorized groups, every name is rejected.
    return authorizedMeasureGroupNames.contains(measureGroupName.toLowerCase());
  }
}
