/*
 * Turns the OLAP engine's structural schema lifecycle events into a fixed sequence of logging and
 * then delegating, for role permission services. configure reads the engine application context
 * from the configuration and registers an anonymous listener on the engine component. Ten of that
 * listener's thirteen callbacks forward to the final on* methods here, and configure then calls
 * setupOnConfigured. Each on* method that has a hook writes an info line naming the schema to the
 * request's authorization logger, then calls the matching abstract do* method, so subclasses react
 * to schema changes without seeing the listener. Subclasses reach the stored context through
 * getOlapEngineApplicationContext, which throws if configure found none.
 */
package rallemex.iccube.authorization.permissions.service;

import rallemex.iccube.olap.component.OlapEngineComponent;
import rallemex.iccube.olap.component.context.OlapEngineApplicationContext;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.schemas.IOlapEngineSchemaLifeCycleListener;
import rallemex.iccube.olap.eval.script.OlapScriptInformation;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.iccube.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.iccube.olap.schema.OlapSchemaUnloadPartitionsInfo;
import rallemex.iccube.pub.authentication.OlapAuthenticationServiceException;
import rallemex.iccube.pub.authorization.IOlapPermissionsService;
import rallemex.iccube.pub.common.IOlapServiceConfiguration;

import org.apache.log4j.Logger;

/**
 * Subclasses implement the eight do* hooks. The on* methods are final, so an override cannot skip
 * the logging step.
 */
public abstract class OlapAbstractRolePermissionsService implements IOlapPermissionsService
{
  /**
   * Only configure sets this. It stays null if the configuration had no such property, and in that
   * case no listener is registered.
   */
  private OlapEngineApplicationContext olapEngineApplicationContext;

  //
  //  IOlapPermissionsService
  //

  @Override // IOlapPermissionsService
  public void configure(IOlapServiceConfiguration config) throws OlapAuthenticationServiceException
  {
    // The property is cast without a type check. A value of another type makes configure throw
    // ClassCastException, and a missing value gives null.
    olapEngineApplicationContext = (OlapEngineApplicationContext)config.getConfigurationProperty("olapEngineAppContext");
    // With no context or no engine component, the service still finishes configuring but never
    // receives schema events.
    if(olapEngineApplicationContext != null) {
      OlapEngineComponent engineComponent = olapEngineApplicationContext.getOlapEngineComponent();
      if(engineComponent != null) {
        // Inside this listener, calls use OlapAbstractRolePermissionsService.this because the
        // listener's own methods have the same names and parameters. An unqualified call would
        // resolve to the listener method itself and recurse.
        engineComponent.addStructuralSchemaLifeCycleListener(new IOlapEngineSchemaLifeCycleListener() {
          @Override // IOlapEngineSchemaLifeCycleListener
          public void onSchemaStartedPhaseI(OlapEngineRequestContext requestContext, OlapSchema schema, String incrLoadJsonFile) {
          }

          @Override // IOlapEngineSchemaLifeCycleListener
          public void onSchemaStartedPhaseII(OlapEngineRequestContext requestContext, OlapSchema schema, String incrLoadJsonFile) {
          }

          // This event is forwarded, but the target is empty and final, so a loaded-done event has
          // no effect in any subclass.
          @Override // IOlapEngineSchemaLifeCycleListener
          public void onSchemaLoadedDone(OlapEngineRequestContext requestContext, OlapSchema schema) {
            OlapAbstractRolePermissionsService.this.onSchemaLoadedDone(requestContext, schema);
          }

          @Override // IOlapEngineSchemaLifeCycleListener
          public void onSchemaLoaded(OlapEngineRequestContext requestContext, OlapSchema schema) {
            OlapAbstractRolePermissionsService.this.onSchemaLoaded(requestContext, schema);
          }

          // As with loaded-done, this goes to an empty final method, so a failed full load
          // triggers no log line and no hook.
          @Override // IOlapEngineSchemaLifeCycleListener
          public void onSchemaLoadedOnError(OlapEngineRequestContext requestContext, OlapSchema schema) {
            OlapAbstractRolePermissionsService.this.onSchemaLoadedOnError(requestContext, schema);
          }

          @Override // IOlapEngineSchemaLifeCycleListener
          public void onSchemaLoadedOnErrorCleanup(OlapEngineRequestContext requestContext, OlapSchema schema) {
          }

          // The OlapSchemaIncrLoadInfo from the engine is passed unchanged through to
          // doOnSchemaIncrLoaded.
          @Override // IOlapEngineSchemaLifeCycleListener
          public void onSchemaIncrLoaded(OlapEngineRequestContext requestContext, OlapSchema schema, OlapSchemaIncrLoadInfo incrLoadInfo) {
            OlapAbstractRolePermissionsService.this.onSchemaIncrLoaded(requestContext, schema, incrLoadInfo);
          }

          @Override // IOlapEngineSchemaLifeCycleListener
          public void onSchemaIncrLoadedOnError(OlapEngineRequestContext requestContext, OlapSchema schema) {
            OlapAbstractRolePermissionsService.this.onSchemaIncrLoadedOnError(requestContext, schema);
          }

          @Override // IOlapEngineSchemaLifeCycleListener
          public void onSchemaScriptStatementApplied(OlapEngineRequestContext requestContext, OlapSchema schema, OlapScriptInformation scriptInformation) {
            OlapAbstractRolePermissionsService.this.onSchemaScriptStatementApplied(requestContext, schema, scriptInformation);
          }

          @Override // IOlapEngineSchemaLifeCycleListener
          public void onSchemaUnloaded(OlapEngineRequestContext requestContext, OlapSchema schema) {
            OlapAbstractRolePermissionsService.this.onSchemaUnloaded(requestContext, schema);
          }

          // The partition callbacks pass their unload or load info objects straight through. The
          // load-error callback passes only the schema.
          @Override // IOlapEngineSchemaLifeCycleListener
          public void onSchemaPartitionsUnloaded(OlapEngineRequestContext requestContext, OlapSchema schema, OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo) {
            OlapAbstractRolePermissionsService.this.onSchemaPartitionsUnloaded(requestContext, schema, unloadPartitionsInfo);
          }

          @Override // IOlapEngineSchemaLifeCycleListener
          public void onSchemaPartitionsLoaded(OlapEngineRequestContext requestContext, OlapSchema schema, OlapSchemaLoadPartitionsInfo loadPartitionsInfo) {
            OlapAbstractRolePermissionsService.this.onSchemaPartitionsLoaded(requestContext, schema, loadPartitionsInfo);
          }

          @Override // IOlapEngineSchemaLifeCycleListener
          public void onSchemaPartitionsLoadError(OlapEngineRequestContext requestContext, OlapSchema schema) {
            OlapAbstractRolePermissionsService.this.onSchemaPartitionsLoadError(requestContext, schema);
          }
        });
      }
    }

    // This runs after the listener is registered, whether or not a context was found, so
    // subclasses initialise their state even when no schema events will ever arrive.
    setupOnConfigured();
  }

  /**
   * Does nothing here; all of the setup happens in configure.
   */
  @Override // IOlapPermissionsService
  public void configureEx(IOlapServiceConfiguration config) throws OlapAuthenticationServiceException
  {
  }

  /**
   * Throws if configure has not run or found no "olapEngineAppContext" property, so subclasses
   * must call this only after configure.
   */
  protected OlapEngineApplicationContext getOlapEngineApplicationContext()
  {
    if(olapEngineApplicationContext == null) {
      throw new RuntimeException("internal error: missing MDX engine application context");
    }
    return olapEngineApplicationContext;
  }

  @Override // IOlapPermissionsService
  public void shutdownNow()
  {
  }

  //
  //  Event handlers
  //

  protected final void onSchemaLoadedDone(OlapEngineRequestContext requestContext, OlapSchema schema)
  {
  }

  /**
   * Every hooked handler follows the same pattern. It gets the authorization logger from the
   * request context and builds the message only when INFO is enabled, which skips the string
   * concatenation otherwise. Then it delegates. The log line is written before the hook runs, so
   * it is still there if the hook throws.
   */
  protected final void onSchemaLoaded(OlapEngineRequestContext requestContext, OlapSchema schema)
  {
    // requestContext and schema are dereferenced before the hook is called, so a null argument
    // fails here rather than inside the subclass.
    final Logger logger = requestContext.getLoggers().authorization();
    if(logger.isInfoEnabled()) {
      logger.info("authorization : updating role permissions for loaded schema [" + schema.getName() + ']');
    }

    doOnSchemaLoaded(requestContext, schema);
  }

  /**
   * Runs once per completed full schema load, after the info line, with the same request context
   * and schema the engine gave the listener.
   */
  protected abstract void doOnSchemaLoaded(OlapEngineRequestContext requestContext, OlapSchema schema);

  /**
   * Empty and final, so there is no subclass hook for a failed full load.
   */
  protected final void onSchemaLoadedOnError(OlapEngineRequestContext requestContext, OlapSchema schema)
  {
  }

  /**
   * The message differs from the full-load one only by "incr.", which is how the two events can be
   * told apart in the authorization log.
   */
  protected final void onSchemaIncrLoaded(OlapEngineRequestContext requestContext, OlapSchema schema, OlapSchemaIncrLoadInfo incrLoadInfo)
  {
    final Logger logger = requestContext.getLoggers().authorization();
    if(logger.isInfoEnabled()) {
      logger.info("authorization : updating role permissions for incr. loaded schema [" + schema.getName() + ']');
    }

    doOnSchemaIncrLoaded(requestContext, schema, incrLoadInfo);
  }

  /**
   * Receives the incremental load details exactly as the engine reported them.
   */
  protected abstract void doOnSchemaIncrLoaded(OlapEngineRequestContext requestContext, OlapSchema schema, OlapSchemaIncrLoadInfo incrLoadInfo);

  protected final void onSchemaIncrLoadedOnError(OlapEngineRequestContext requestContext, OlapSchema schema)
  {
    final Logger logger = requestContext.getLoggers().authorization();
    if(logger.isInfoEnabled()) {
      logger.info("authorization : updating role permissions for incr. loaded on-error schema [" + schema.getName() + ']');
    }

    doOnSchemaIncrLoadedOnError(requestContext, schema);
  }

  /**
   * Called when an incremental load fails, after the matching info line.
   */
  protected abstract void doOnSchemaIncrLoadedOnError(OlapEngineRequestContext requestContext, OlapSchema schema);

  protected final void onSchemaScriptStatementApplied(OlapEngineRequestContext requestContext, OlapSchema schema, OlapScriptInformation scriptInformation)
  {
    final Logger logger = requestContext.getLoggers().authorization();
    if(logger.isInfoEnabled()) {
      logger.info("authorization : updating role permissions for script statement applied to schema [" + schema.getName() + ']');
    }

    // Called once per script statement event, with the script information unchanged.
    doOnSchemaScriptStatementApplied(requestContext, schema, scriptInformation);
  }

  protected abstract void doOnSchemaScriptStatementApplied(OlapEngineRequestContext requestContext, OlapSchema schema, OlapScriptInformation scriptInformation);

  protected final void onSchemaUnloaded(OlapEngineRequestContext requestContext, OlapSchema schema)
  {
    final Logger logger = requestContext.getLoggers().authorization();
    if(logger.isInfoEnabled()) {
      logger.info("authorization : updating role permissions for unloaded schema [" + schema.getName() + ']');
    }

    // The last call for a schema before it is unloaded; any per-schema state a subclass holds
    // would be dropped here.
    doOnSchemaUnloaded(requestContext, schema);
  }

  protected abstract void doOnSchemaUnloaded(OlapEngineRequestContext requestContext, OlapSchema schema);

  protected final void onSchemaPartitionsUnloaded(OlapEngineRequestContext requestContext, OlapSchema schema, OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo)
  {
    final Logger logger = requestContext.getLoggers().authorization();
    if(logger.isInfoEnabled()) {
      logger.info("authorization : updating role permissions for schema unloaded partitions [" + schema.getName() + ']');
    }

    doOnSchemaPartitionsUnloaded(requestContext, schema, unloadPartitionsInfo);
  }

  /**
   * Receives which partitions were unloaded; the schema itself is still passed.
   */
  protected abstract void doOnSchemaPartitionsUnloaded(OlapEngineRequestContext requestContext, OlapSchema schema, OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo);

  protected final void onSchemaPartitionsLoaded(OlapEngineRequestContext requestContext, OlapSchema schema, OlapSchemaLoadPartitionsInfo loadPartitionsInfo)
  {
    final Logger logger = requestContext.getLoggers().authorization();
    if(logger.isInfoEnabled()) {
      logger.info("authorization : updating role permissions for schema loaded partitions [" + schema.getName() + ']');
    }

    doOnSchemaPartitionsLoaded(requestContext, schema, loadPartitionsInfo);
  }

  /**
   * Counterpart of doOnSchemaPartitionsUnloaded for partitions that finished loading.
   */
  protected abstract void doOnSchemaPartitionsLoaded(OlapEngineRequestContext requestContext, OlapSchema schema, OlapSchemaLoadPartitionsInfo loadPartitionsInfo);

  protected final void onSchemaPartitionsLoadError(OlapEngineRequestContext requestContext, OlapSchema schema)
  {
    final Logger logger = requestContext.getLoggers().authorization();
    if(logger.isInfoEnabled()) {
      logger.info("authorization : updating role permissions for schema loaded partitions error [" + schema.getName() + ']');
    }

    doOnSchemaPartitionsLoadError(requestContext, schema);
  }

  /**
   * Only the schema is passed on a partition load error; no partition details reach the hook.
   */
  protected abstract void doOnSchemaPartitionsLoadError(OlapEngineRequestContext requestContext, OlapSchema schema);
}
