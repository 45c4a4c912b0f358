/*
 * Holds one role's parsed docs rules: a map from full repository path to
 * OlapRoleFlatDocsPermissions, plus onError and useDocs flags, built by
 * OlapRoleFlatDocsDefinitionParser through the three public constructors. Those constructors never
 * set onError and useDocs together, and an error profile always has no paths. getMeta answers
 * lookups against the stored paths.
 */
package rallemex.iccube.authorizationx.flat.definition.docs;

import rallemex.iccube.authorizationx.definition.docs.IOlapRoleDocsDefinition;
import rallemex.iccube.fs.OlapPath;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * This class represents rights for path in 'Repository Permissions' for a role.
 *
 */
public class OlapRoleFlatDocsProfile {

  private final String roleName;
  private final IOlapRoleDocsDefinition definition;
  private final Map<String, OlapRoleFlatDocsPermissions> permissions = new HashMap<>();
  private final boolean onError;
  private final boolean useDocs;

  public OlapRoleFlatDocsProfile(String roleName, IOlapRoleDocsDefinition definition, boolean onError) {
    this(roleName, definition, Collections.emptyMap(), onError, false);
  }

  public OlapRoleFlatDocsProfile(String roleName, IOlapRoleDocsDefinition definition, Map<String, OlapRoleFlatDocsAccessRights> accessRights) {
    this(roleName, definition, accessRights, false, false);
  }

  public OlapRoleFlatDocsProfile(String roleName, IOlapRoleDocsDefinition definition, boolean useDocs, Map<String, OlapRoleFlatDocsAccessRights> accessRights) {
    this(roleName, definition, accessRights, false, useDocs);
  }

  /**
   * Copies the given rights into its own map, wrapping each with the role name, so later changes
   * to the caller's map do not reach the profile.
   */
  private OlapRoleFlatDocsProfile(String roleName, IOlapRoleDocsDefinition definition, Map<String, OlapRoleFlatDocsAccessRights> accessRights, boolean onError, boolean useDocs) {
    this.roleName = roleName;
    this.definition = definition;

    for(Map.Entry<String, OlapRoleFlatDocsAccessRights> rights : accessRights.entrySet()) {
      String path = rights.getKey();
      OlapRoleFlatDocsAccessRights perms = rights.getValue();
      this.permissions.put(path, new OlapRoleFlatDocsPermissions(roleName, perms));
    }

    this.onError = onError;
    this.useDocs = useDocs;
  }

  /**
   * Reads through to the definition object on each call, so it reflects that object's current
   * text.
   */
  public String getDefinition() {
    return definition.getDefinition();
  }

  public boolean isEmpty() {
    return permissions.isEmpty();
  }

  public boolean isOnError() {
    return onError;
  }

  public boolean isUseDocs() {
    return useDocs;
  }

  public int size() {
    return permissions.size();
  }

  @Nullable
  public final OlapRoleFlatDocsPermissions getMeta(OlapPath path) {
    return getMeta(path.toSimplePath());
  }

  /**
   * Only exact keys match: if the full path is absent, one report, app or gadget extension is
   * stripped and the lookup retried, so ".../dashboards/sales.icc-report" finds a rule stored for
   * ".../dashboards/sales". Parent folders are not searched, and null means no rule applies.
   */
  @Nullable
  public final OlapRoleFlatDocsPermissions getMeta(String path) {
    OlapRoleFlatDocsPermissions perms = permissions.get(path);

    if( perms == null ) {
      if( path.endsWith(".icc-report") ) {
        path = path.substring(0, path.length() - ".icc-report".length());
        perms = permissions.get(path);
      }
      else if( path.endsWith(".icc-app") ) {
        path = path.substring(0, path.length() - ".icc-app".length());
        perms = permissions.get(path);
      }
      else if( path.endsWith(".icc-gadget") ) {
        path = path.substring(0, path.length() - ".icc-gadget".length());
        perms = permissions.get(path);
      }
    }

    return perms;
  }
}
