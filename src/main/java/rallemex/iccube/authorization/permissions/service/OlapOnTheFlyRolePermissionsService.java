/*
 * Builds and reuses per-user "on-the-fly" role permissions on top of the default role permissions
 * service, and otherwise defers to it. When a principal is flagged on-the-fly, authorizeUser looks
 * up permissions under the principal's role name and, if none are registered, builds a role
 * definition from the template role's definition with the builder supplied by the principal's
 * description. Session checks and application authorization only read the template role and do not
 * create anything. Each on-the-fly path refreshes a last-used mark. When eviction is enabled,
 * configureEx starts a single-thread task that calls cleanupOnTheFlyIdlePermissions periodically,
 * and shutdownNow stops it.
 */
package rallemex.iccube.authorization.permissions.service;

import rallemex.iccube.authorization.definition.role.OlapRoleDefinition;
import rallemex.iccube.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.iccube.authorization.permissions.role.OlapRolePermissions;
import rallemex.iccube.configuration.OlapConfigurationException;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.pub.authentication.OlapAuthenticationServiceException;
import rallemex.iccube.pub.authorization.OlapMissingRoleException;
import rallemex.iccube.pub.common.IOlapServiceConfiguration;
import rallemex.iccube.pub.principal.OlapPrincipal;
import rallemex.iccube.pub.role.IOlapOnTheFlyRoleDefinitionBuilder;
import rallemex.iccube.pub.role.IOlapOnTheFlyRoleDescription;
import rallemex.iccube.request.log.OlapRequestId;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * On the fly is such that :
 * - the principal carries a IOlapOnTheFlyRoleDescription describing the on-the-fly request
 * - a new role is created from the template role of that description
 * ------------------------------------
 * the same user may come twice and we wouldn't want to create two roles
 * => if the on-the-fly role already exists reuse it
 */
public class OlapOnTheFlyRolePermissionsService
    extends OlapDefaultRolePermissionsService {

  // ---------------------------------------------------------------------------
  // Configuration keys
  // ---------------------------------------------------------------------------

  private static final String ON_THE_FLY_PERMS_EVICTION =
      "onTheFlyPerms.eviction";

  /**
   * Minutes between two housekeeping runs, because the schedule below uses TimeUnit.MINUTES; the
   * default is 10.
   */
  private static final String ON_THE_FLY_PERMS_EVICTION_HOUSEKEEPING_PERIOD =
      "onTheFlyPerms.evictionHousekeepingPeriod";

  /**
   * Idle period passed unchanged to cleanupOnTheFlyIdlePermissions on every run; the default is
   * 30.
   */
  private static final String ON_THE_FLY_PERMS_EVICTION_IDLE_PERIOD =
      "onTheFlyPerms.evictionIdlePeriod";

  // ---------------------------------------------------------------------------
  // Fields
  // ---------------------------------------------------------------------------

  private final ScheduledExecutorService houseKeeping =
      Executors.newScheduledThreadPool( 1 );

  // ---------------------------------------------------------------------------

  @Override
  public void configureEx( IOlapServiceConfiguration configuration )
      throws OlapAuthenticationServiceException {

    // The base configuration is applied first, so a failure there stops before any housekeeping
    // task is scheduled.
    super.configureEx( configuration );

    OlapLoggers.AUTHENTICATION.info( "[auth] configure On-The-Fly Permissions Service" );

    try {
      // Eviction is off by default; while it is false no task is scheduled, and the two period
      // values are only read and logged.
      final boolean onTheFlyPermsEviction =
          configuration.getConfigurationBooleanProperty(
              ON_THE_FLY_PERMS_EVICTION,
              false
          );

      final int onTheFlyPermsHousekeepingPeriod =
          configuration.getConfigurationIntProperty(
              ON_THE_FLY_PERMS_EVICTION_HOUSEKEEPING_PERIOD,
              10
          );

      final int onTheFlyPermsEvictionIdlePeriod =
          configuration.getConfigurationIntProperty(
              ON_THE_FLY_PERMS_EVICTION_IDLE_PERIOD,
              30
          );

      OlapLoggers.AUTHENTICATION.info( "[auth]                        onTheFlyPerms.eviction : "
          + onTheFlyPermsEviction );

      OlapLoggers.AUTHENTICATION.info( "[auth] " +
          "onTheFlyPerms.onTheFlyPermsHousekeepingPeriod : "
          + onTheFlyPermsHousekeepingPeriod );

      OlapLoggers.AUTHENTICATION.info( "[auth] " +
          "onTheFlyPerms.onTheFlyPermsEvictionIdlePeriod : "
          + onTheFlyPermsEvictionIdlePeriod );

      // With an initial delay of 0 the first cleanup runs at once; with the defaults, cleanup is
      // called with 30 at minutes 0, 10, 20 and so on. A period of zero or less makes
      // scheduleAtFixedRate throw IllegalArgumentException, which the catch below turns into an
      // OlapAuthenticationServiceException.
      if( onTheFlyPermsEviction ) {

        houseKeeping.scheduleAtFixedRate(
            () -> cleanupOnTheFlyIdlePermissions( onTheFlyPermsEvictionIdlePeriod ),
            0, onTheFlyPermsHousekeepingPeriod,
            TimeUnit.MINUTES
        );
      }
    }
    catch( RuntimeException | OlapConfigurationException ex ){

      // Configuration and runtime failures both reach the caller as the service's declared
      // exception, with the original kept as its cause.
      throw new OlapAuthenticationServiceException( true, ex.getMessage(), ex );
    }
  }

  // ---------------------------------------------------------------------------
  // Check Role for session
  // ---------------------------------------------------------------------------

  @Override
  public void checkUserRole( OlapPrincipal user )
      throws OlapMissingRoleException {

    // Principals that are not on-the-fly keep the default behaviour unchanged.
    if( ! user.isOnTheFly() ){

      super.checkUserRole( user );
      return;
    }

    // This reads the template role, not the on-the-fly role, so a session can be checked before
    // its on-the-fly permissions have ever been created.
    final OlapRolePermissions permissions = getExistingRolePermissions(
        user.getName(),
        user.getTemplateRoleName()
    );

    // The last-used mark is refreshed only when the permissions found are flagged as on-the-fly.
    if( permissions.isOnTheFly() ){

      permissions.resetOnTheFlyLastUsed();
    }
  }

  // ---------------------------------------------------------------------------
  // Authorize for request
  // ---------------------------------------------------------------------------

  @Override
  public OlapRolePermissions authorizeUser(
      OlapRequestId requestId,
      OlapPrincipal user )
    throws OlapMissingRoleException {

    if( ! user.isOnTheFly() ){

      OlapRolePermissions perms = super.authorizeUser(requestId, user);
      return perms;
    }

    final IOlapOnTheFlyRoleDescription<?> onTheFlyRoleDescription =
        user.getOnTheFlyRoleDescription();

    // An on-the-fly principal without a description is treated as an internal error, a
    // RuntimeException rather than a missing role.
    if( onTheFlyRoleDescription == null ){

      throw new RuntimeException(
          "internal error : missing on-the-fly description"
      );
    }

    final OlapRolePermissions permissions =
        getOrCreateOnTheFlyRolePermissions(
            requestId,
            user,
            onTheFlyRoleDescription
        );

    // Every authorized request refreshes the last-used mark, so the idle housekeeping sees the
    // permissions as in use.
    permissions.resetOnTheFlyLastUsed();
    return permissions;
  }

  // ---------------------------------------------------------------------------

  private OlapRolePermissions getOrCreateOnTheFlyRolePermissions(
      OlapRequestId requestId,
      OlapPrincipal user,
      IOlapOnTheFlyRoleDescription<?> onTheFlyRoleDescription )
    throws OlapMissingRoleException {

    // A one-element array carries the result out of the lambda, which cannot assign a local
    // variable.
    final OlapRolePermissions[] myPermissions = new OlapRolePermissions[ 1 ];

    // The lookup, the possible creation and the check that follows all run inside one callback
    // that receives the shared map of role permissions.
    processAllRolePermissions( allRolePermissions -> {

          OlapRolePermissions permissions;

          // Permissions are keyed by the principal's role name, and createOnTheFlyRolePermissions
          // enforces that the built definition carries this same name.
          final String onTheFlyRoleName = user.getRoleName();

          permissions = allRolePermissions.get( onTheFlyRoleName );

          if( permissions == null ) {

            permissions =
                createOnTheFlyRolePermissions(
                    requestId,
                    user,
                    onTheFlyRoleDescription
                );

            // the creation is expected to register the new permissions
            final OlapRolePermissions check = allRolePermissions.get(
                onTheFlyRoleName
            );

            // Creating the permissions must also have put them in the map under this name;
            // otherwise later requests could never find them to reuse.
            if( check == null ) {

              throw new RuntimeException( "internal error : " +
                  "inconsistent on-the-fly permissions " +
                  "[" + onTheFlyRoleName + "] setup" );
            }
          }

          myPermissions[ 0 ] = permissions;
        }
    );

    return myPermissions[ 0 ];
  }

  // ---------------------------------------------------------------------------
  // Role permissions creation
  // ---------------------------------------------------------------------------

  private OlapRolePermissions createOnTheFlyRolePermissions(
      OlapRequestId requestId,
      OlapPrincipal user,
      IOlapOnTheFlyRoleDescription<?> onTheFlyRoleDescription )
    throws OlapMissingRoleException {

    // Checking the level first avoids building the message string when info logging is off.
    if( OlapLoggers.AUTHORIZATION.isInfoEnabled() ){

      OlapLoggers.AUTHORIZATION.info(
          "[auth] creating on-the-fly-role permissions " +
              "for user " +
              "[" + user.getName() + "] "+
              "[" + onTheFlyRoleDescription.getRoleName()+ "]"
      );
    }

    // the template permissions
    final OlapRolePermissions existingRolePermissions =
        getExistingRolePermissions(
            user.getName(),
            onTheFlyRoleDescription.getTemplateRoleName()
        );

    // The template role's definition is the base the builder derives the on-the-fly definition
    // from.
    final OlapRoleDefinition existingRoleDefinition =
        existingRolePermissions.getDefinition();

    // computing the role definition
    final IOlapOnTheFlyRoleDefinitionBuilder builder =
        onTheFlyRoleDescription.createBuilder();

    final OlapRoleDefinition onTheFlyRoleDefinition =
        builder.createRoleDefinition(
              onTheFlyRoleDescription,
              user,
              existingRoleDefinition
        );

    final String userRoleName = user.getRoleName();
    final String onTheFlyRoleName = onTheFlyRoleDefinition.getName();

    // A built name that differs from the principal's role name would be stored under a key that
    // getOrCreateOnTheFlyRolePermissions never looks up, so it is rejected.
    if( ! userRoleName.equals( onTheFlyRoleName ) ){

      throw new RuntimeException( "internal error : " +
          "inconsistent on-the-fly permissions " +
          "[" + userRoleName + " / " + onTheFlyRoleName + "] setup" );
    }

    final OlapRolePermissions permissions =
        createOnTheFlyPermissions(
            requestId,
            onTheFlyRoleDefinition
        );

    // Permissions that cannot be created are reported as a missing role for this user under the
    // on-the-fly role name.
    if( permissions == null ){

      throw new OlapMissingRoleException( user.getName(), onTheFlyRoleName );
    }

    // Marks the new permissions as on-the-fly and links them to the template role's permissions
    // they were built from.
    permissions.setAsOnTheFly( existingRolePermissions );
    return permissions;
  }

  // ---------------------------------------------------------------------------

  @Override
  public OlapRoleApplicationPermissions authorizeUserForApplications(
      OlapPrincipal user )
    throws OlapMissingRoleException {

    if( ! user.isOnTheFly() ){

      OlapRoleApplicationPermissions perms = super.authorizeUserForApplications(user);
      return perms;
    }

    // Application permissions come from the template role; no on-the-fly role is created on this
    // path.
    final OlapRolePermissions permissions = getExistingRolePermissions(
        user.getName(),
        user.getTemplateRoleName()
    );

    permissions.resetOnTheFlyLastUsed();
    return permissions.getApplicationPermissions();
  }

  // ---------------------------------------------------------------------------

  @Override
  public void shutdownNow() {

    // The base service is shut down first; shutdownNow on the executor then cancels future runs
    // and interrupts a cleanup that is already running.
    super.shutdownNow();

    houseKeeping.shutdownNow();
  }

  // ---------------------------------------------------------------------------
}
