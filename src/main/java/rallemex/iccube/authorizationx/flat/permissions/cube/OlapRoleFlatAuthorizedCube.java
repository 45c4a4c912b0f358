/*
 * Immutable holder that pairs a cube with the role access granted on it; the constructor stores
 * both references as given and the getters return them unchanged.
 */
package rallemex.iccube.authorizationx.flat.permissions.cube;

import rallemex.iccube.authorization.permissions.common.OlapRoleAccess;
import rallemex.iccube.olap.cube.OlapCube;

public class OlapRoleFlatAuthorizedCube {
  private final OlapCube cube;
  private final OlapRoleAccess access;

  public OlapRoleFlatAuthorizedCube(OlapCube cube, OlapRoleAccess access) {
    this.cube = cube;
    this.access = access;
  }

  public OlapCube getCube() {
    return cube;
  }

  public OlapRoleAccess getAccess() {
    return access;
  }
}
