/*
 * Decorates another permissions service and forwards every call to it, adding a licensed-user
 * limit to checkUserRole, authorizeUser and authorizeUserForApplications. Each of these three
 * calls the delegate first and then records the principal's name/role pair in a set kept in this
 * wrapper. A new pair is refused once the set has as many entries as the limit read from the
 * engine's licence content. getAuthUserCount reports the size of that set instead of asking the
 * delegate.
 */
package rallemex.iccube.authorization.permissions.service;

import rallemex.iccube.authorization.definition.role.IOlapRoleDefinition;
import rallemex.iccube.authorization.definition.role.OlapRoleDefinition;
import rallemex.iccube.authorization.definition.role.OlapRoleDefinitions;
import rallemex.iccube.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.iccube.authorization.permissions.role.OlapRolePermissions;
import rallemex.iccube.authorization.permissions.role.UxPermissions;
import rallemex.iccube.authorization.permissions.role.UxPermissionsDetails;
import rallemex.iccube.contextual.OlapContextualBigException;
import rallemex.iccube.info.OlapLixContent;
import rallemex.iccube.olap.component.OlapEngineComponent;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.pub.authentication.OlapAuthenticationServiceException;
import rallemex.iccube.pub.authorization.IOlapPermissionsService;
import rallemex.iccube.pub.authorization.OlapMaxUserExceededException;
import rallemex.iccube.pub.authorization.OlapMissingRoleException;
import rallemex.iccube.pub.common.IOlapServiceConfiguration;
import rallemex.iccube.pub.principal.OlapPrincipal;
import rallemex.iccube.request.log.OlapRequestId;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class OlapRolePermissionsServiceWrapper
  implements IOlapPermissionsService {

  /**
   * Gives access to the licence content, which is read again each time a pair not yet recorded is
   * checked.
   */
  private final OlapEngineComponent olapEngineComponent;

  /**
   * The wrapped service; every call except getAuthUserCount is forwarded to it.
   */
  private final IOlapPermissionsService service;
  /**
   * Holds "name/roleName" keys of the non-internal principals admitted so far; its size is what
   * the limit is compared against.
   */
  private final Set<String> authorizedUsers;

  // ---------------------------------------------------------------------------

  public OlapRolePermissionsServiceWrapper(
      OlapEngineComponent olapEngineComponent,
      IOlapPermissionsService service ){

    this.authorizedUsers = new HashSet<>();
    this.olapEngineComponent = olapEngineComponent;
    this.service = service;
  }

  // ---------------------------------------------------------------------------

  @Override
  public void configure( IOlapServiceConfiguration configuration )
    throws OlapAuthenticationServiceException {

    service.configure( configuration );
  }

  @Override
  public void configureEx( IOlapServiceConfiguration configuration )
      throws OlapAuthenticationServiceException {

    service.configureEx( configuration );
  }

  @Override
  public void setupOnConfigured(){

    service.setupOnConfigured();
  }

  @Override
  public void setupOnStartupError(){

    service.setupOnStartupError();
  }

  @Override
  public void reportDashboardsPermissionsOnStartup(
      OlapRequestId requestId ){

    service.reportDashboardsPermissionsOnStartup(
        requestId
    );
  }

  @Override
  public void reportDocsPermissionsOnStartup(
      OlapRequestId requestId ){

    service.reportDocsPermissionsOnStartup(
        requestId
    );
  }

  @Override
  public void setupApplicationsPermissionsOnStartup(
      OlapRequestId requestId,
      OlapRoleDefinitions roles )
    throws OlapContextualBigException {

    service.setupApplicationsPermissionsOnStartup(
        requestId,
        roles
    );
  }

  @Override
  public boolean applyPermissions(
      OlapEngineRequestContext requestContext,
      OlapRoleDefinitions roleDefinitions )
    throws OlapContextualBigException {

    return service.applyPermissions(requestContext, roleDefinitions);
  }

  @Override
  public void deleteAllOnTheFlyPermissions() {

    service.deleteAllOnTheFlyPermissions();
  }

  @Override
  public void deleteOnTheFlyPermissions( String uuid ) {

    service.deleteOnTheFlyPermissions( uuid );
  }

  // ---------------------------------------------------------------------------

  @Override
  public void checkUserRole( OlapPrincipal user )
      throws OlapMaxUserExceededException, OlapMissingRoleException {

    // The delegate's role check runs first, so a principal that fails it raises its role error and
    // never takes a slot.
    service.checkUserRole(user);
    assertUserLimit(user);
  }

  @Override
  public OlapRolePermissions authorizeUser( OlapRequestId requestId, OlapPrincipal user )
      throws OlapMaxUserExceededException, OlapMissingRoleException {

    // Permissions are obtained from the delegate before the limit is checked, so for an on-the-fly
    // principal they may already exist even when this call then throws.
    final OlapRolePermissions permissions = service.authorizeUser(requestId, user);
    assertUserLimit(user);

    return permissions;
  }

  @Override
  public OlapRoleApplicationPermissions authorizeUserForApplications( OlapPrincipal user )
      throws OlapMaxUserExceededException, OlapMissingRoleException {

    final OlapRoleApplicationPermissions permissions = service.authorizeUserForApplications(user);
    assertUserLimit(user);

    return permissions;
  }

  // Counts distinct non-internal user/role pairs against the licensed user limit.
  private void assertUserLimit( OlapPrincipal user ) throws OlapMaxUserExceededException {

    // Internal principals are never counted and never refused.
    if (user.isInternal()) {
      return;
    }

    // One user under two roles takes two slots; for example "u1/r1" and "u1/r2" are separate keys.
    final String key = user.getName() + "/" + user.getRoleName();
    // A pair already admitted returns without reading the limit, so lowering the limit does not
    // refuse pairs that are already in the set.
    if (authorizedUsers.contains(key)) {
      return;
    }

    final OlapLixContent lix = olapEngineComponent.getLixContent();

    // With a limit of 3 and two keys stored, 2 < 3 and the key is added, making three; the next
    // new pair sees 3 < 3 fail and is refused. A limit of 0 refuses every non-internal principal.
    if (authorizedUsers.size() < lix.getUserLimit()) {

      authorizedUsers.add(key);
      return;
    }

    // The exception carries the number of pairs already admitted when the new one was refused.
    throw new OlapMaxUserExceededException(user.getName(), authorizedUsers.size());
  }

  // --------------------------------- delegate ---------------------------------

  @Override
  public int getRevisionNumber() {

    return service.getRevisionNumber();
  }

  @Nullable
  @Override
  public OlapRolePermissions getAdministratorRolePermissions() {

    return service.getAdministratorRolePermissions();
  }

  @Override
  public OlapRolePermissions getRolePermissions( String roleName ) {

    return service.getRolePermissions(roleName);
  }

  @Override
  public List<String> getAllRoleNames( boolean withAdmin, boolean withAnonymous ) {

    return service.getAllRoleNames(withAdmin, withAnonymous);
  }

  @Override
  public List<String> getAllRoleNamesForUX( boolean withAdmin, boolean withAnonymous ) {

    return service.getAllRoleNamesForUX(withAdmin, withAnonymous);
  }

  @Override
  public List<IOlapRoleDefinition> getAllRoleDefinitionsForUX( boolean withAdmin, boolean withAnonymous ) {

    return service.getAllRoleDefinitionsForUX(withAdmin, withAnonymous);
  }

  @Nullable
  @Override
  public OlapRoleDefinition getRoleDefinitionByUUID( String uuid ) {

    return service.getRoleDefinitionByUUID(uuid);
  }

  @Nullable
  @Override
  public OlapRoleDefinition getRoleDefinitionByName( String name ) {

    return service.getRoleDefinitionByName(name);
  }

  @Override
  public boolean hasRole( String roleName ) {

    return service.hasRole(roleName);
  }

  @Override
  public boolean isNewOrUpdated( OlapRoleDefinition definition ) {

    return service.isNewOrUpdated(definition);
  }

  @Override
  public List<UxPermissions> getAllPermissionsForUX() {

    return service.getAllPermissionsForUX();
  }

  @Nullable
  @Override
  public UxPermissionsDetails getPermissionsDetailsForUX( String uuid ) {

    return service.getPermissionsDetailsForUX(uuid);
  }

  /**
   * Answered from this wrapper's own set, so it counts only pairs admitted through this instance.
   */
  @Override
  public int getAuthUserCount() {

    return authorizedUsers.size();
  }

  // ---------------------------------------------------------------------------

  @Override
  public void shutdownNow() {

    // Only the delegate is shut down; the set of admitted pairs is left as it is.
    service.shutdownNow();
  }

  // ---------------------------------------------------------------------------
}
