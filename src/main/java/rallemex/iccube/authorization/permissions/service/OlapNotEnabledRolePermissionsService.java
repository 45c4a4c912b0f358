/*
 * Grants full-control permissions to every role when role-based permissions are not enabled. It
 * keeps a map from role name to OlapRoleFullControlPermissions, guarded by globalLOCK. The map is
 * seeded with administrator, administrator-print and anonymous whenever setupOnConfigured or
 * setupOnStartupError runs. authorizeUser and authorizeUserForApplications create and cache an
 * entry for any role name not yet seen. Lookups by name do not create entries. Role definitions,
 * on-the-fly permissions and UX details are ignored or answered with empty results, and the schema
 * hooks do nothing after the base class has logged the event.
 */
package rallemex.iccube.authorization.permissions.service;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.iccube.authorization.definition.role.IOlapRoleDefinition;
import rallemex.iccube.authorization.definition.role.OlapRoleDefinition;
import rallemex.iccube.authorization.definition.role.OlapRoleDefinitions;
import rallemex.iccube.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.iccube.authorization.permissions.role.OlapRoleFullControlPermissions;
import rallemex.iccube.authorization.permissions.role.OlapRolePermissions;
import rallemex.iccube.authorization.permissions.role.UxPermissions;
import rallemex.iccube.authorization.permissions.role.UxPermissionsDetails;
import rallemex.iccube.contextual.OlapContextualBigException;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.eval.script.OlapScriptInformation;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.iccube.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.iccube.olap.schema.OlapSchemaUnloadPartitionsInfo;
import rallemex.iccube.pub.authentication.OlapAuthenticationServiceException;
import rallemex.iccube.pub.authorization.OlapMissingRoleException;
import rallemex.iccube.pub.common.IOlapServiceConfiguration;
import rallemex.iccube.pub.principal.OlapPrincipal;
import rallemex.iccube.request.log.OlapRequestId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Schema events are still logged by the base class, but every do* hook here is empty.
 */
public class OlapNotEnabledRolePermissionsService extends OlapAbstractRolePermissionsService
{
  // no parameters at the moment

  private final Object globalLOCK = new Object();

  /**
   * Maps role name to permissions. Every value is full control, and every read and write happens
   * inside a block synchronized on globalLOCK.
   */
  private final Map<String, OlapRolePermissions> allRolePermissions = new HashMap<>();

  //
  //  Not enabled permissions
  //

  private static OlapRoleFullControlPermissions createFullControlPermissions(String roleName)
  {
    // Returns a new object on each call, so each role name gets its own instance even though all
    // of them grant full control.
    return new OlapRoleFullControlPermissions(roleName);
  }

  //
  //  OlapAbstractRolePermissionsService
  //

  @Override // IOlapPermissionsService
  public void configure(IOlapServiceConfiguration config) throws OlapAuthenticationServiceException
  {
    // read config
    super.configure(config);
  }

  /**
   * The base configure calls this at its end, so the three predefined roles exist once configure
   * returns.
   */
  @Override // IOlapPermissionsService
  public void setupOnConfigured()
  {
    synchronized (globalLOCK) {
      clearAndSetupPredefinedRoles();
    }
  }

  /**
   * Reseeds in the same way, so after a startup error getAdministratorRolePermissions still finds
   * its role.
   */
  @Override // IOlapPermissionsService
  public void setupOnStartupError()
  {
    synchronized (globalLOCK) {
      clearAndSetupPredefinedRoles();
    }
  }

  /**
   * The caller must hold globalLOCK. Clearing first also drops roles added lazily. For example, a
   * map holding administrator, administrator-print, anonymous and sales ends up with only the
   * first three, and sales is recreated on its next authorizeUser.
   */
  private void clearAndSetupPredefinedRoles()
  {
    allRolePermissions.clear();

    allRolePermissions.put("administrator", createFullControlPermissions("administrator"));
    allRolePermissions.put("administrator-print", createFullControlPermissions("administrator-print"));
    allRolePermissions.put("anonymous", createFullControlPermissions("anonymous"));
  }

  @Override // IOlapPermissionsService
  public void reportDashboardsPermissionsOnStartup(OlapRequestId openRequestId)
  {
  }

  @Override // IOlapPermissionsService
  public void reportDocsPermissionsOnStartup(OlapRequestId openRequestId)
  {
  }

  /**
   * The new role definitions are ignored, so the map keeps only predefined and lazily created
   * roles.
   */
  @Override // IOlapPermissionsService
  public void setupApplicationsPermissionsOnStartup(OlapRequestId requestId, OlapRoleDefinitions newRoleDefinitions) throws OlapContextualBigException
  {
  }

  /**
   * Returns false and leaves the map unchanged, whatever definitions are passed in.
   */
  @Override
  public boolean applyPermissions(OlapEngineRequestContext requestContext, OlapRoleDefinitions newRoleDefinitions) throws OlapContextualBigException
  {
    return false;
  }

  @Override // IOlapPermissionsService
  public void deleteAllOnTheFlyPermissions()
  {
  }

  @Override // IOlapPermissionsService
  public void deleteOnTheFlyPermissions(String uuid)
  {
  }

  /**
   * The body is empty, so this never throws and any role name passes.
   */
  @Override // IOlapPermissionsService
  public void checkUserRole(OlapPrincipal user) throws OlapMissingRoleException
  {
  }

  /**
   * Never throws OlapMissingRoleException despite the signature, because an unknown role name is
   * created on demand.
   */
  @Override // IOlapPermissionsService
  public OlapRolePermissions authorizeUser(OlapRequestId requestId, OlapPrincipal user) throws OlapMissingRoleException
  {
    final OlapRolePermissions rolePermissions = getOrCreatePermissions(user);
    return rolePermissions;
  }

  /**
   * The lookup and insert share one lock, so two threads authorizing the same new role get one
   * shared instance instead of each inserting its own. The result is returned outside the lock.
   * Later calls with that name get the same object until the map is reseeded.
   */
  private OlapRolePermissions getOrCreatePermissions(OlapPrincipal user)
  {
    OlapRolePermissions rolePermissions;

    synchronized (globalLOCK) {
      final String roleName = user.getRoleName();

      rolePermissions = allRolePermissions.get(roleName);

      if(rolePermissions == null) {
        rolePermissions = createFullControlPermissions(roleName);
        allRolePermissions.put(roleName, rolePermissions);
      }
    }

    return rolePermissions;
  }

  @Nullable
  @Override // IOlapPermissionsService
  public OlapRoleApplicationPermissions authorizeUserForApplications(OlapPrincipal user) throws OlapMissingRoleException
  {
    // Goes through getOrCreatePermissions, so asking for application permissions also registers an
    // unknown role.
    final OlapRolePermissions rolePermissions = getOrCreatePermissions(user);
    return rolePermissions.getApplicationPermissions();
  }

  @Override // IOlapPermissionsService
  public int getRevisionNumber()
  {
    // A constant that stays the same even when lazy roles are added or the map is reseeded.
    return -1;
  }

  @Override // IOlapPermissionsService
  public OlapRolePermissions getAdministratorRolePermissions()
  {
    OlapRolePermissions adminPermissions;

    synchronized(globalLOCK) {
      String roleName = "administrator";

      adminPermissions = allRolePermissions.get(roleName);

      // The administrator entry can be missing only before the first reseed, because a clear is
      // always followed at once, under the same lock, by putting the entry back.
      if(adminPermissions == null) {
        throw new CdProgrammingException("internal error : missing administrator role");
      }
    }

    return adminPermissions;
  }

  @Override // IOlapPermissionsService
  public OlapRolePermissions getRolePermissions(String roleName)
  {
    // Unlike authorizeUser, this never creates an entry, so a role that has not yet been
    // authorized returns null.
    synchronized (globalLOCK) {
      return allRolePermissions.get(roleName);
    }
  }

  /**
   * Lists every key currently in the map, including lazily created roles, in HashMap order, which
   * is unspecified. For example, with the three predefined roles plus sales, showAdmin=false and
   * showAnonymous=true gives anonymous and sales.
   */
  @Override // IOlapPermissionsService
  public List<String> getAllRoleNames(boolean showAdmin, boolean showAnonymous)
  {
    final List<String> allRoleNames;
    synchronized (globalLOCK) {
      allRoleNames = new ArrayList<>();
      for(String roleName : allRolePermissions.keySet()) {
        // showAdmin=false hides both administrator and administrator-print.
        if(showAdmin == false && ("administrator".equals(roleName) || "administrator-print".equals(roleName))) {
          continue;
        }
        if(showAnonymous == false && ("anonymous".equals(roleName))) {
          continue;
        }
        allRoleNames.add(roleName);
      }
    }

    return allRoleNames;
  }

  @Override // IOlapPermissionsService
  public List<String> getAllRoleNamesForUX(boolean showAdmin, boolean showAnonymous)
  {
    return getAllRoleNames(showAdmin, showAnonymous);
  }

  /**
   * No role definitions are kept, so this is always a new empty list.
   */
  @Override // IOlapPermissionsService
  public List<IOlapRoleDefinition> getAllRoleDefinitionsForUX(boolean showAdmin, boolean showAnonymous)
  {
    return new ArrayList<>();
  }

  @Nullable
  @Override // IOlapPermissionsService
  public OlapRoleDefinition getRoleDefinitionByUUID(String uuid)
  {
    // Always null, because no definitions are stored by UUID or by name.
    return null;
  }

  @Nullable
  @Override // IOlapPermissionsService
  public OlapRoleDefinition getRoleDefinitionByName(String roleName)
  {
    return null;
  }

  @Override // IOlapPermissionsService
  public boolean hasRole(String roleName)
  {
    // True for the predefined roles and for any name already passed through authorizeUser or
    // authorizeUserForApplications, false before that.
    synchronized (globalLOCK) {
      return allRolePermissions.containsKey(roleName);
    }
  }

  @Override // IOlapPermissionsService
  public boolean isNewOrUpdated(OlapRoleDefinition role)
  {
    // Always false, because no definitions are tracked.
    return false; // Not enabled
  }

  @Override // IOlapPermissionsService
  public List<UxPermissions> getAllPermissionsForUX()
  {
    return new ArrayList<>(); // Not enabled
  }

  @Nullable
  @Override // IOlapPermissionsService
  public UxPermissionsDetails getPermissionsDetailsForUX(String uuid)
  {
    return null; // Not enabled
  }

  //
  //  Event handlers
  //

  @Override // OlapAbstractRolePermissionsService
  protected void doOnSchemaLoaded(OlapEngineRequestContext requestContext, OlapSchema schema)
  {
    // keep no information
  }

  /**
   * Each hook below is reached only after the base class has written its info line. None of them
   * changes the role map.
   */
  @Override // OlapAbstractRolePermissionsService
  protected void doOnSchemaIncrLoaded(OlapEngineRequestContext requestContext, OlapSchema schema, OlapSchemaIncrLoadInfo incrLoadInfo)
  {
    // keep no information
  }

  @Override // OlapAbstractRolePermissionsService
  protected void doOnSchemaIncrLoadedOnError(OlapEngineRequestContext requestContext, OlapSchema schema)
  {
    // keep no information
  }

  @Override // OlapAbstractRolePermissionsService
  protected void doOnSchemaScriptStatementApplied(OlapEngineRequestContext requestContext, OlapSchema schema, OlapScriptInformation scriptInformation)
  {
    // keep no information
  }

  @Override // OlapAbstractRolePermissionsService
  protected void doOnSchemaUnloaded(OlapEngineRequestContext requestContext, OlapSchema schema)
  {
    // keep no information
  }

  @Override // OlapAbstractRolePermissionsService
  protected void doOnSchemaPartitionsUnloaded(OlapEngineRequestContext requestContext, OlapSchema schema, OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo)
  {
    // keep no information
  }

  @Override // OlapAbstractRolePermissionsService
  protected void doOnSchemaPartitionsLoaded(OlapEngineRequestContext requestContext, OlapSchema schema, OlapSchemaLoadPartitionsInfo loadPartitionsInfo)
  {
    // keep no information
  }

  @Override // OlapAbstractRolePermissionsService
  protected void doOnSchemaPartitionsLoadError(OlapEngineRequestContext requestContext, OlapSchema schema)
  {
    // keep no information
  }
}
