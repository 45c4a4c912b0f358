package rallemex.iccube.olap.entity.cmember;

public enum OlapScopeIsolation {
  /**
   * Scope spanning every statement of the session.
   */
  CUBE, // member defn in scope in all statements in the session on the cube
}
