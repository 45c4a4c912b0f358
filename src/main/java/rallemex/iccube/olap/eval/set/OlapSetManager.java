/*
 * Caches evaluated static set declarations, keyed first by schema permission and then by
 * lower-cased set name, and empties that cache when the schema or its security changes.
 * getEvaluatedStaticSetDeclaration and getSetInfo only read the cache and return null on a miss.
 * evaluateStaticSetDeclaration evaluates a declaration and stores the result under the caller's
 * permissions. Partition load, unload and load-error events, incremental loads, script statements
 * and removal of all permissions clear the whole cache. A permission switch drops only the
 * previous permission's entries, and deleting a declaration removes that one name under every
 * permission. Subclasses supply kind(), which only tags log lines.
 */
package rallemex.iccube.olap.eval.set;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.script.OlapScriptInformation;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;
import rallemex.iccube.olap.eval.select.context.sets.OlapSetEvaluation;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.iccube.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.iccube.olap.schema.OlapSchemaUnloadPartitionsInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public abstract class OlapSetManager {
  private final OlapSchema schema;

  /**
   * Name keys are always lower-cased before put, get and remove, so a set declared as "Top" and
   * looked up as "TOP" hits the same entry.
   */
  private final Map<IOlapSchemaPermission, Map<String, OlapSetEvaluation>> staticSets = new ConcurrentHashMap<>();

  public OlapSetManager(OlapSchema schema) {
    this.schema = schema;
  }

  protected abstract String kind();

  /**
   * Prefixes each message with the kind and schema name; with kind "x" on schema "Sales" the line
   * reads "[set-x] [schema : Sales] onSchemaPartitionsLoaded()".
   */
  protected void info(Logger logger, String info) {
    logger.info("[set-" + kind() + "] [schema : " + schema.getName() + "] " + info);
  }

  protected void info(String info) {
    info(OlapLoggers.BUILDER, info);
  }

  /**
   * The cached sets were computed from the previous partition data, so entries for every
   * permission are dropped rather than only the affected ones.
   */
  public void onSchemaPartitionsUnloaded(OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo) {
    info("onSchemaPartitionsUnloaded()");

    // may be make this more granular
    staticSets.clear();
  }

  public void onSchemaPartitionsLoaded(OlapSchemaLoadPartitionsInfo loadPartitionsInfo) {
    info("onSchemaPartitionsLoaded()");

    staticSets.clear();
  }

  public void onSchemaPartitionsLoadError() {
    info("onSchemaPartitionsLoadError()");

    staticSets.clear();
  }

  public void onSchemaIncrLoaded(OlapEngineRequestContext context, @SuppressWarnings("UnusedParameters") OlapSchemaIncrLoadInfo incrLoadInfo) {
    info(context.getLoggers().builder(), "onSchemaIncrLoaded()");

    staticSets.clear();
  }

  public void onSchemaIncrLoadedOnError() {
    info("onSchemaIncrLoadedOnError()");

    staticSets.clear();
  }

  public void onScriptStatementApplied(OlapScriptInformation information) {

    // TODO should more granular
    info("onScriptStatementApplied()");

    staticSets.clear();
  }

  /**
   * Only this one name is removed from each permission's map; other cached sets and the
   * per-permission maps themselves stay in place.
   */
  protected void deleteSetDeclaration(OlapSetDeclaration setDeclaration) {

    // TODO should more granular
    info("deleteSetDeclaration( " + setDeclaration.getSetName() + " )");

    // cached sets are keyed by their lower-cased name
    String setNameLC = setDeclaration.getSetName().toLowerCase();
    for (Map<String, OlapSetEvaluation> sets : staticSets.values()) {
      sets.remove(setNameLC);
    }
  }

  public void onSecurityAllPermissionsRemoved() {
    info("onSecurityAllPermissionsRemoved()");

    staticSets.clear();
  }

  /**
   * A null previous permission leaves nothing to drop; otherwise only that permission's cached
   * sets are discarded and entries for other permissions stay.
   */
  public void onSecurityPermissionsSwitched(OlapEngineRequestContext context, @Nullable IOlapSchemaPermission prevPerms) {
    info(context.getLoggers().builder(), "onSecurityPermissionsSwitched(" + (prevPerms != null ? "<...>" : "<null>") + ")");

    if (prevPerms == null) {
      return;
    }

    staticSets.remove(prevPerms);
  }

  /**
   * Only looks up the cache under the context's permissions and never evaluates; it returns null
   * both when that permission has no map yet and when the set was never stored.
   */
  @Nullable
  public OlapSetEvaluation getEvaluatedStaticSetDeclaration(OlapEvaluationContext context, OlapSetDeclaration setDeclaration) {

    // This is a reference comparison, so a context built on another schema instance is rejected
    // even if it has the same name, because this cache holds sets of one schema only.
    if (this.schema != context.getSchema()) {
      throw new CdProgrammingException("internal error: schema mismatch!");
    }

    Map<String, OlapSetEvaluation> lazySets = staticSets.get(context.getSchemaPermissions());
    if (lazySets != null) {
      String setNameLC = setDeclaration.getSetName().toLowerCase();
      OlapSetEvaluation lazySet = lazySets.get(setNameLC);
      return lazySet;
    }

    return null;
  }

  /**
   * Evaluates every time and replaces any cached entry for the name. On a RuntimeException the
   * error is logged and returned inside an evaluation whose set is null, and nothing is stored, so
   * the next call evaluates again.
   */
  public OlapSetEvaluation evaluateStaticSetDeclaration(OlapEvaluationContext context, OlapSetDeclaration setDeclaration) {
    if (this.schema != context.getSchema()) {
      throw new CdProgrammingException("internal error: schema mismatch!");
    }

    // Creates the permission's map on first use, so later lookups for the same permission find the
    // stored set.
    Map<String, OlapSetEvaluation> lazySets = staticSets.computeIfAbsent(context.getSchemaPermissions(), perms -> new ConcurrentHashMap<>());

    String setNameLC = setDeclaration.getSetName().toLowerCase();

    try {
      OlapTupleSet<? extends OlapTuple> set = setDeclaration.evaluate(context);
      OlapSetEvaluation eval = new OlapSetEvaluation(setDeclaration, set, null);
      lazySets.put(setNameLC, eval);
      return eval;
    } catch (RuntimeException ex) {
      OlapLoggers.MDX_EVALUATION.error("set [" + setDeclaration.getQualifiedSetName() + "] evaluation error", ex);
      OlapSetEvaluation eval = new OlapSetEvaluation(setDeclaration, null, ex);
      return eval;
    }
  }

  /**
   * Reads the same cache, but for an explicitly given permission and without the schema check;
   * returns null when either level has no entry.
   */
  @Nullable
  public OlapSetInfo getSetInfo(IOlapSchemaPermission perms, OlapSetDeclaration set) {
    Map<String, OlapSetEvaluation> sets = staticSets.get(perms);
    if (sets == null) {
      return null;
    }

    String setName = set.getSetName().toLowerCase();
    OlapSetEvaluation lazy = sets.get(setName);
    if (lazy == null) {
      return null;
    }

    return lazy.getInfo();
  }
}
