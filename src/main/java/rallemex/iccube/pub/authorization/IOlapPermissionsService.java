/*
 * Declares the contract for the authorization service that maps users to role permissions.
 * Implementations take a service configuration, run startup steps that report or set up dashboard,
 * document and application permissions, apply permissions per request from a set of role
 * definitions, and answer role and permission lookups for the UX. Authorizing a user can fail with
 * either of two checked exceptions: one for an exceeded user count and one for an unknown role.
 */
package rallemex.iccube.pub.authorization;

import rallemex.iccube.authorization.definition.role.IOlapRoleDefinition;
import rallemex.iccube.authorization.definition.role.OlapRoleDefinition;
import rallemex.iccube.authorization.definition.role.OlapRoleDefinitions;
import rallemex.iccube.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.iccube.authorization.permissions.role.OlapRolePermissions;
import rallemex.iccube.authorization.permissions.role.UxPermissions;
import rallemex.iccube.authorization.permissions.role.UxPermissionsDetails;
import rallemex.iccube.contextual.OlapContextualBigException;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.pub.authentication.OlapAuthenticationServiceException;
import rallemex.iccube.pub.common.IOlapServiceConfiguration;
import rallemex.iccube.pub.principal.OlapPrincipal;
import rallemex.iccube.request.log.OlapRequestId;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public interface IOlapPermissionsService {
  String SERVLET_CONTEXT_KEY = "icCube.authorizationService";

  /**
   * Fixed role name strings exposed as interface constants, so they are implicitly public, static
   * and final and are shared by every implementation and caller.
   */
  String ADMINISTRATOR_ROLE_NAME = "administrator";
  String ADMINISTRATOR_PRINT_ROLE_NAME = "administrator-print";
  String ANONYMOUS_ROLE_NAME = "anonymous";

  void configure(IOlapServiceConfiguration configuration) throws OlapAuthenticationServiceException;

  void configureEx(IOlapServiceConfiguration configuration) throws OlapAuthenticationServiceException;

  void setupOnConfigured();

  void setupOnStartupError();

  void reportDashboardsPermissionsOnStartup(OlapRequestId requestId);

  void reportDocsPermissionsOnStartup(OlapRequestId requestId);

  void setupApplicationsPermissionsOnStartup(OlapRequestId requestId, OlapRoleDefinitions roleDefinitions) throws OlapContextualBigException;

  /**
   * Takes the request context together with a full set of role definitions and reports its outcome
   * only as a boolean; the meaning of true and false lies with each implementation.
   */
  boolean applyPermissions(OlapEngineRequestContext requestContext, OlapRoleDefinitions roleDefinitions) throws OlapContextualBigException;

  void deleteAllOnTheFlyPermissions();

  void deleteOnTheFlyPermissions(String path);

  /**
   * Each of these three user checks declares both checked exceptions, so callers must handle a
   * user-count limit and an unknown role separately; each exception carries the count or the role
   * name for reporting.
   */
  void checkUserRole(OlapPrincipal principal) throws OlapMaxUserExceededException, OlapMissingRoleException;

  /**
   * Only this variant takes a request id; the application variant below authorizes from the
   * principal alone and returns application permissions instead of role permissions.
   */
  OlapRolePermissions authorizeUser(OlapRequestId requestId, OlapPrincipal principal) throws OlapMaxUserExceededException, OlapMissingRoleException;

  OlapRoleApplicationPermissions authorizeUserForApplications(OlapPrincipal principal) throws OlapMaxUserExceededException, OlapMissingRoleException;

  int getRevisionNumber();

  OlapRolePermissions getAdministratorRolePermissions();

  /**
   * Marked nullable, so callers must handle a null result for a role name that has no permissions.
   */
  @Nullable
  OlapRolePermissions getRolePermissions(String roleName);

  List<String> getAllRoleNames(boolean forAdministration, boolean forWebStudio);

  List<String> getAllRoleNamesForUX(boolean adminOnly, boolean forWebStudio);

  List<IOlapRoleDefinition> getAllRoleDefinitionsForUX(boolean adminOnly, boolean forWebStudio);

  @Nullable
  OlapRoleDefinition getRoleDefinitionByUUID(String uuid);

  @Nullable
  OlapRoleDefinition getRoleDefinitionByName(String roleName);

  boolean hasRole(String roleName);

  boolean isNewOrUpdated(OlapRoleDefinition roleDefinition);

  List<UxPermissions> getAllPermissionsForUX();

  @Nullable
  UxPermissionsDetails getPermissionsDetailsForUX(String roleName);

  /**
   * The default returns -1 so an implementation that does not track users needs no override, and
   * callers can tell this sentinel apart from a real count of zero.
   */
  default int getAuthUserCount() {
    return -1;
  }

  void shutdownNow();
}
