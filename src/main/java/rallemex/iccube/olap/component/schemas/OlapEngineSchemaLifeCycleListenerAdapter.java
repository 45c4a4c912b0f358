/*
 * Implements every schema life-cycle callback as an empty method, so a listener extends this class
 * and overrides only the events it reacts to. No callback returns a value or throws, so any
 * callback left alone does nothing when the engine invokes it.
 */
package rallemex.iccube.olap.component.schemas;

import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.eval.script.OlapScriptInformation;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.iccube.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.iccube.olap.schema.OlapSchemaUnloadPartitionsInfo;

/**
 * This class is defined as an helper to implement the {@code IOlapEngineSchemaLifeCycleListener} interface without
 * all methods having to be implemented.
 */
public abstract class OlapEngineSchemaLifeCycleListenerAdapter implements IOlapEngineSchemaLifeCycleListener {
  /**
   * Empty default; each override is independent, so a subclass may handle this phase without
   * handling phase II.
   */
  @Override
  public void onSchemaStartedPhaseI(OlapEngineRequestContext context, OlapSchema schema, String command) {

  }

  @Override
  public void onSchemaStartedPhaseII(OlapEngineRequestContext context, OlapSchema schema, String command) {

  }

  @Override
  public void onSchemaLoadedDone(OlapEngineRequestContext context, OlapSchema schema) {

  }

  @Override
  public void onSchemaLoaded(OlapEngineRequestContext context, OlapSchema schema) {

  }

  /**
   * The error and cleanup callbacks are separate empty defaults, so a subclass can react to one
   * without the other.
   */
  @Override
  public void onSchemaLoadedOnError(OlapEngineRequestContext context, OlapSchema schema) {

  }

  @Override
  public void onSchemaLoadedOnErrorCleanup(OlapEngineRequestContext context, OlapSchema schema) {

  }

  /**
   * The extra load information is received but ignored unless a subclass overrides this method.
   */
  @Override
  public void onSchemaIncrLoaded(OlapEngineRequestContext context,
                                 OlapSchema schema,
                                 OlapSchemaIncrLoadInfo incrLoadInfo) {

  }

  @Override
  public void onSchemaIncrLoadedOnError(OlapEngineRequestContext context, OlapSchema schema) {

  }

  @Override
  public void onSchemaScriptStatementApplied(OlapEngineRequestContext context,
                                             OlapSchema schema,
                                             OlapScriptInformation information) {

  }

  @Override
  public void onSchemaUnloaded(OlapEngineRequestContext context, OlapSchema schema) {

  }

  @Override
  public void onSchemaPartitionsUnloaded(OlapEngineRequestContext context,
                                         OlapSchema schema,
                                         OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo) {

  }

  /**
   * Partition load, unload and load-error events are separate no-ops; override each one that is
   * needed.
   */
  @Override
  public void onSchemaPartitionsLoaded(OlapEngineRequestContext context,
                                       OlapSchema schema,
                                       OlapSchemaLoadPartitionsInfo loadPartitionsInfo) {

  }

  @Override
  public void onSchemaPartitionsLoadError(OlapEngineRequestContext context, OlapSchema schema) {

  }
}
