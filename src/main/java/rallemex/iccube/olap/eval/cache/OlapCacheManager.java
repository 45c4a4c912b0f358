/*
 * Keeps the engine's caches in step with schema lifecycle events. It owns the per-key result
 * caches, which all share one global result cache, plus per-schema tuple evaluators, per-schema
 * caches and the registered session cache managers. The constructor builds the global result cache
 * only when result caching is configured and allowed. It then registers a listener that forwards
 * structural schema events to this class's handlers. Most handlers follow one order: global result
 * cache, the schema itself, dropping the schema's result caches, then evaluators, schema cache,
 * sessions, and finally the cluster if one is attached. Each map is guarded by its own monitor.
 */
package rallemex.iccube.olap.eval.cache;

import rallemex.iccube.cleaner.OlapFileCleaner;
import rallemex.iccube.cluster.master.local.M_LocalCluster;
import rallemex.iccube.cluster.shared.perms.S_FactPermsDef;
import rallemex.iccube.configuration.component.OlapEngineComponentConfiguration;
import rallemex.iccube.configuration.component.OlapEngineResultCacheConfiguration;
import rallemex.iccube.info.OlapLixContent;
import rallemex.iccube.olap.component.OlapEngineComponent;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.schemas.IOlapEngineSchemaLifeCycleListener;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.eval.cache.evaluator.OlapSchemaTupleEvaluators;
import rallemex.iccube.olap.eval.cache.result.cache.IOlapResultCachePolicy;
import rallemex.iccube.olap.eval.cache.result.cache.OlapGlobalResultCache;
import rallemex.iccube.olap.eval.cache.result.cache.OlapResultCache;
import rallemex.iccube.olap.eval.cache.result.cache.OlapResultCacheKey;
import rallemex.iccube.olap.eval.cache.result.cache.OlapResultCacheMode;
import rallemex.iccube.olap.eval.cache.result.cache.OlapResultCacheStats;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFStaticTupleEvaluator;
import rallemex.iccube.olap.eval.script.OlapScriptInformation;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;
import rallemex.iccube.olap.eval.select.context.sets.OlapSetEvaluation;
import rallemex.iccube.olap.eval.set.OlapSetDeclaration;
import rallemex.iccube.olap.goodies.perspective.permissions.OlapPerspectiveSchemaPermission;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.iccube.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.iccube.olap.schema.OlapSchemaUnloadPartitionsInfo;
import rallemex.iccube.pub.common.IOlapProtocol;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

public class OlapCacheManager implements IOlapCacheEventHandler {
  /**
   * Handed to the schema on build error and on unload so it can release its resources.
   */
  private final OlapFileCleaner cleaner;

  /**
   * Null when result caching is off; otherwise it is the backing store passed to every
   * OlapResultCache this class creates.
   */
  @Nullable
  private final OlapGlobalResultCache globalResultCache;
  /**
   * Null exactly when globalResultCache is null, since both are set together in the constructor.
   * Its monitor also guards every call made on globalResultCache.
   */
  @Nullable
  private final Map<OlapResultCacheKey, OlapResultCache> allResultCaches;
  /**
   * Created lazily per schema by getOrCreateStaticTupleEvaluator; entries are removed on load
   * error and unload.
   */
  private final Map<OlapSchema, OlapSchemaTupleEvaluators> allSchemaTupleEvaluators;
  /**
   * Filled when a schema finishes loading and emptied for that schema on load error or unload.
   */
  private final Map<OlapSchema, OlapSchemaCache> allSchemaCaches;

  /**
   * Registration order, used when broadcasting events; the sessions monitor guards both this list
   * and sessionsByUUID, and the two are always updated together.
   */
  private final List<IOlapSessionCacheManager> sessions = new ArrayList<>();
  /**
   * Lookup by session UUID; holds one entry per UUID.
   */
  private final Map<String, IOlapSessionCacheManager> sessionsByUUID = new HashMap<>();

  private final OlapEngineComponentConfiguration configuration;

  /**
   * Null until attachCluster is called; while null, every handler skips cluster forwarding.
   */
  @Nullable
  private M_LocalCluster cluster;

  public OlapCacheManager(OlapEngineComponent engine) {
    cleaner = engine.getCleaner();
    configuration = engine.getConfiguration();
    OlapLixContent lc = engine.getLixContent();

    OlapEngineResultCacheConfiguration resultCacheConfiguration = configuration.getResultCacheConfiguration();
    if (resultCacheConfiguration != null) {
      OlapResultCacheMode resultCacheMode = resultCacheConfiguration.getMode();

      // Result caching needs three things: a configuration section, the engine's content object
      // reporting it available, and a mode other than OFF. Without all three, both result-cache
      // fields stay null.
      if (lc.isResultCacheAvailable() && resultCacheMode != OlapResultCacheMode.OFF) {
        int resultCacheSize = resultCacheConfiguration.getSize();

        // Only FILE mode gets a temporary directory; any other active mode passes null.
        File tmpDirectory = resultCacheMode == OlapResultCacheMode.FILE ? engine.getTmpDirectory() : null;
        IOlapResultCachePolicy resultCachePolicy = resultCacheConfiguration.getCachingPolicy();

        this.globalResultCache = new OlapGlobalResultCache(
          engine.getVfs(),
          tmpDirectory,
          true,
          resultCacheSize,
          resultCachePolicy,
          resultCacheConfiguration.isGvi(),
          resultCacheConfiguration.isXmla(),
          resultCacheConfiguration.isRestApi(),
          resultCacheConfiguration.isAlerts());
        // The map is created only alongside the global cache, so code can test either field to
        // know whether result caching is on.
        this.allResultCaches = new HashMap<>();
      }
      else {
        this.globalResultCache = null;
        this.allResultCaches = null;
      }
    }
    else {
      this.globalResultCache = null;
      this.allResultCaches = null;
    }

    // Evaluator and schema-cache maps exist whatever the result cache configuration is.
    this.allSchemaTupleEvaluators = new HashMap<>();
    this.allSchemaCaches = new HashMap<>();

    // Forwards each structural schema event to this instance's handler of the same name. The two
    // security handlers are not forwarded by this listener.
    engine.addStructuralSchemaLifeCycleListener(new IOlapEngineSchemaLifeCycleListener() {
      @Override
      public void onSchemaStartedPhaseI(
        OlapEngineRequestContext context,
        OlapSchema schema,
        String command) {
        OlapCacheManager.this.onSchemaStartedPhaseI(context, schema, command);
      }

      @Override
      public void onSchemaStartedPhaseII(
        OlapEngineRequestContext context,
        OlapSchema schema,
        String command) {
        OlapCacheManager.this.onSchemaStartedPhaseII(context, schema, command);
      }

      @Override
      public void onSchemaLoadedDone(
        OlapEngineRequestContext context,
        OlapSchema schema) {
        OlapCacheManager.this.onSchemaLoadedDone(context, schema);
      }

      @Override
      public void onSchemaLoaded(
        OlapEngineRequestContext context,
        OlapSchema schema) {
        OlapCacheManager.this.onSchemaLoaded(context, schema);
      }

      @Override
      public void onSchemaLoadedOnError(
        OlapEngineRequestContext context,
        OlapSchema schema) {
        OlapCacheManager.this.onSchemaLoadedOnError(context, schema);
      }

      @Override
      public void onSchemaLoadedOnErrorCleanup(
        OlapEngineRequestContext context,
        OlapSchema schema) {
        OlapCacheManager.this.onSchemaLoadedOnErrorCleanup(context, schema);
      }

      @Override
      public void onSchemaIncrLoaded(
        OlapEngineRequestContext context,
        OlapSchema schema,
        OlapSchemaIncrLoadInfo incrLoadInfo) {
        OlapCacheManager.this.onSchemaIncrLoaded(context, schema, incrLoadInfo);
      }

      @Override
      public void onSchemaIncrLoadedOnError(
        OlapEngineRequestContext context,
        OlapSchema schema) {
        OlapCacheManager.this.onSchemaIncrLoadedOnError(context, schema);
      }

      @Override
      public void onSchemaScriptStatementApplied(
        OlapEngineRequestContext context,
        OlapSchema schema,
        OlapScriptInformation information) {
        OlapCacheManager.this.onSchemaScriptStatementApplied(context, schema, information);
      }

      @Override
      public void onSchemaUnloaded(
        OlapEngineRequestContext context,
        OlapSchema schema) {
        OlapCacheManager.this.onSchemaUnloaded(context, schema);
      }

      @Override
      public void onSchemaPartitionsUnloaded(
        OlapEngineRequestContext context,
        OlapSchema schema,
        OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo) {
        OlapCacheManager.this.onSchemaPartitionsUnloaded(context, schema, unloadPartitionsInfo);
      }

      @Override
      public void onSchemaPartitionsLoaded(
        OlapEngineRequestContext context,
        OlapSchema schema,
        OlapSchemaLoadPartitionsInfo loadPartitionsInfo) {
        OlapCacheManager.this.onSchemaPartitionsLoaded(context, schema, loadPartitionsInfo);
      }

      @Override
      public void onSchemaPartitionsLoadError(
        OlapEngineRequestContext context,
        OlapSchema schema) {
        OlapCacheManager.this.onSchemaPartitionsLoadError(context, schema);
      }
    });
  }

  /**
   * Not synchronized; once set, every later event is also forwarded to the cluster.
   */
  public void attachCluster(M_LocalCluster cluster) {
    this.cluster = cluster;
  }

  //////////////////////////////////////////////////////////////////////////////

  public OlapCacheManagerStats getStats() {
    // Counts distinct schemas among the result cache keys. For example, keys (S1,p1), (S1,p2),
    // (S2,p1) give schemaCount 2 and keyCount 3. With result caching off, it returns zeros and
    // null cache stats.
    int schemaCount = 0;
    int keyCount = 0;
    OlapResultCacheStats resultCacheStats = null;

    if (allResultCaches != null) {
      synchronized (allResultCaches) {
        Set<OlapSchema> schemas = new HashSet<>();
        for (OlapResultCacheKey olapResultCacheKey : allResultCaches.keySet()) {
          schemas.add(olapResultCacheKey.getSchema());
        }

        schemaCount = schemas.size();
        keyCount = allResultCaches.size();

        if (globalResultCache != null) {
          resultCacheStats = globalResultCache.getStats();
        }
      }
    }

    return new OlapCacheManagerStats(schemaCount, keyCount, resultCacheStats);
  }

  public int getSessionCount() {
    synchronized (sessions) {
      return sessions.size();
    }
  }

  /**
   * Returns a fresh list built under the lock, so callers can iterate it without holding the lock.
   * A null excludeSessionUUID matches no session, so every session is returned.
   */
  public List<IOlapSessionCacheManager> getAllSessions(
    String excludeSessionUUID) {
    List<IOlapSessionCacheManager> allSessions = new ArrayList<>();

    synchronized (sessions) {
      for (IOlapSessionCacheManager value : sessionsByUUID.values()) {
        if (!value.getUUID().equals(excludeSessionUUID)) {
          allSessions.add(value);
        }
      }
    }

    return allSessions;
  }

  /**
   * Returns null for an unknown UUID.
   */
  @Nullable
  public IOlapSessionCacheManager getSession(
    String sessionUUID) {
    synchronized (sessions) {
      return sessionsByUUID.get(sessionUUID);
    }
  }

  /**
   * The consumer runs while the sessions lock is held. It must not register or unregister
   * sessions, because that would change the list during iteration.
   */
  public void forEachSession(
    Consumer<IOlapSessionCacheManager> consumer) {
    synchronized (sessions) {
      for (IOlapSessionCacheManager session : sessions) {
        consumer.accept(session);
      }
    }
  }

  /**
   * Both collections are updated under one lock so lookups and broadcasts stay consistent. A
   * second session with the same UUID replaces the map entry but is added to the list again.
   */
  public void registerSession(
    IOlapSessionCacheManager session) {
    synchronized (sessions) {
      sessions.add(session);
      sessionsByUUID.put(session.getUUID(), session);
    }
  }

  /**
   * The session is removed before onDestroyed runs, so no later broadcast reaches it. onDestroyed
   * is called outside the lock.
   */
  public void unregisterSession(
    IOlapSessionCacheManager session) {
    synchronized (sessions) {
      sessions.remove(session);
      sessionsByUUID.remove(session.getUUID());
    }

    session.onDestroyed();
  }

  /**
   * Callers may already hold the allSchemaCaches monitor; re-entering it is allowed in Java.
   */
  private OlapSchemaCache getOrCreateSchemaCache(OlapSchema schema) {
    synchronized (allSchemaCaches) {
      OlapSchemaCache cache = allSchemaCaches.get(schema);

      if (cache == null) {
        cache = new OlapSchemaCache(schema);
        allSchemaCaches.put(schema, cache);
      }

      return cache;
    }
  }

  /**
   * Checks both fields, then defers to the global cache's per-protocol switch.
   */
  public boolean isResultCacheEnabled(
    IOlapProtocol protocol) {
    if (globalResultCache == null || allResultCaches == null)
      return false;

    return globalResultCache.isEnabled(protocol);
  }

  public boolean isResultCacheEnabledForAlerts() {
    if (globalResultCache == null || allResultCaches == null)
      return false;

    return globalResultCache.isEnabledForAlerts();
  }

  /**
   * The protocol check comes first; the shared private path then applies the schema and key
   * checks.
   */
  @Nullable
  public OlapResultCache getOrCreateResultCache(
    OlapEngineRequestContext context,
    IOlapProtocol protocol,
    OlapResultCacheKey key) {
    if (!isResultCacheEnabled(protocol))
      return null;

    OlapResultCache cache = getOrCreateResultCache(context, key);
    return cache;
  }

  /**
   * Same as the protocol variant, but gated by the global cache's alerts switch.
   */
  @Nullable
  public OlapResultCache getOrCreateResultCacheForAlerts(
    OlapEngineRequestContext context,
    OlapResultCacheKey key) {
    if (!isResultCacheEnabledForAlerts())
      return null;

    OlapResultCache cache = getOrCreateResultCache(context, key);
    return cache;
  }

  /**
   * Returns null at any of four gates: result caching off, the context refusing the result cache
   * for this schema, the global cache gone, or the key no longer active. The key-active check runs
   * under the map lock, so activity and creation are decided together. At most one OlapResultCache
   * exists per key, each backed by the shared global cache.
   */
  @Nullable
  private OlapResultCache getOrCreateResultCache(
    OlapEngineRequestContext context,
    OlapResultCacheKey key) {
    if (allResultCaches == null)
      return null;

    OlapSchema schema = key.getSchema();

    if (!context.canUseResultCache(schema))
      return null;

    synchronized (allResultCaches) {
      // check if global result cache is still active
      if (globalResultCache == null)
        return null;
      if (!globalResultCache.isKeyActive(key))
        return null;

      OlapResultCache resultCache = allResultCaches.get(key);

      if (resultCache == null) {
        resultCache = new OlapResultCache(key, globalResultCache);
        allResultCaches.put(key, resultCache);
      }

      return resultCache;
    }
  }

  /**
   * Drops every result cache of every schema.
   */
  public void clearResultCache(OlapEngineRequestContext context) {
    clearAllSchemaResultCaches(context);
  }

  //////////////////////////////////////////////////////////////////////////////

  @Nullable
  public OlapSetEvaluation getEvaluatedStaticSetDeclaration(
    OlapEvaluationContext context,
    OlapSetDeclaration setDeclaration) {
    // The schema itself stores evaluated static sets; this class only locates the schema from the
    // context. Null is allowed as a result.
    OlapSchema schema = context.getSchema();
    return schema.getEvaluatedStaticSetDeclaration(context, setDeclaration);
  }

  public OlapSetEvaluation evaluateStaticSetDeclaration(
    OlapEvaluationContext context,
    OlapSetDeclaration setDeclaration) {
    OlapSchema schema = context.getSchema();
    // Evaluation also happens in the schema; no state is kept here.
    return schema.evaluateStaticSetDeclaration(context, setDeclaration);
  }

  /**
   * Creates the per-schema holder on first use, then asks it for the evaluator matching the
   * permissions. The lock is held across both steps so two threads cannot build separate holders
   * for one schema.
   */
  public GFStaticTupleEvaluator getOrCreateStaticTupleEvaluator(IOlapSchemaPermission permissions, OlapSchema schema) {
    synchronized (allSchemaTupleEvaluators) {
      OlapSchemaTupleEvaluators evaluators = allSchemaTupleEvaluators.computeIfAbsent(schema, s -> new OlapSchemaTupleEvaluators());
      return evaluators.getOrCreateStaticTupleEvaluator(permissions);
    }
  }

  //////////////////////////////////////////////////////////////////////////////

  public void onSchemaStartedPhaseI(
    OlapEngineRequestContext context,
    OlapSchema schema,
    String command) {
    // Start phases touch no cache; they are only relayed to the cluster.
    if (cluster != null)
      cluster.onSchemaStartedPhaseI(schema.getClusterRef(), command);
  }

  public void onSchemaStartedPhaseII(
    OlapEngineRequestContext context,
    OlapSchema schema,
    String command) {
    if (cluster != null)
      cluster.onSchemaStartedPhaseII(schema.getClusterRef(), command);
  }

  @Override
  public void onSchemaLoadedDone(
    OlapEngineRequestContext context,
    OlapSchema schema) {
    if (cluster != null)
      cluster.onSchemaLoadedDone(schema.getClusterRef());
  }

  @Override
  public void onSchemaLoaded(
    OlapEngineRequestContext context,
    OlapSchema schema) {
    // The global result cache learns of the load before the schema cache entry is created and
    // before the cluster is told.
    if (allResultCaches != null) {
      synchronized (allResultCaches) {
        if (globalResultCache != null)
          globalResultCache.onSchemaLoaded(schema);
      }
    }

    synchronized (allSchemaCaches) {
      // Ensures the schema has a cache entry. The outer lock is the same monitor
      // getOrCreateSchemaCache takes, so the nesting is re-entrant.
      getOrCreateSchemaCache(schema);
    }

    if (cluster != null)
      cluster.onSchemaLoaded(schema.getClusterRef());
  }

  @Override
  public void onSchemaLoadedOnError(
    OlapEngineRequestContext context,
    OlapSchema schema) {
    // Lets the schema release what it built, then removes its evaluators and schema cache so
    // nothing from the failed build stays. Sessions are told in between. Result caches are left
    // untouched here.
    schema.onBuildError(cleaner);

    synchronized (allSchemaTupleEvaluators) {
      allSchemaTupleEvaluators.remove(schema);
    }

    synchronized (sessions) {
      for (IOlapSessionCacheManager session : sessions) {
        session.onSchemaLoadedOnError(schema);
      }
    }

    synchronized (allSchemaCaches) {
      allSchemaCaches.remove(schema);
    }

    if (cluster != null)
      cluster.onSchemaLoadedOnError(schema.getClusterRef());
  }

  public void onSchemaLoadedOnErrorCleanup(
    OlapEngineRequestContext context,
    OlapSchema schema) {
    // Releases only what the schema built and relays to the cluster; the cache maps are not
    // touched.
    schema.onBuildError(cleaner);

    if (cluster != null)
      cluster.onSchemaLoadedOnErrorCleanup(schema.getClusterRef());
  }

  @Override
  public void onSchemaIncrLoaded(
    OlapEngineRequestContext context,
    OlapSchema schema,
    OlapSchemaIncrLoadInfo incrLoadInfo) {
    // The global cache is notified first, under the map lock like every global cache call.
    if (allResultCaches != null) {
      synchronized (allResultCaches) {
        if (globalResultCache != null)
          globalResultCache.onSchemaIncrLoaded(schema, incrLoadInfo);
      }
    }

    schema.onSchemaIncrLoaded(context, incrLoadInfo);
    // Every per-key result cache of this schema, across all permissions, is removed and cleared
    // after the schema has applied the change.
    clearSchemaResultCaches(context, schema);

    synchronized (allSchemaTupleEvaluators) {
      // Evaluators and schema cache are kept and updated in place, unlike on unload where they are
      // removed.
      OlapSchemaTupleEvaluators evaluators = allSchemaTupleEvaluators.get(schema);
      if (evaluators != null)
        evaluators.onSchemaIncrLoaded(schema, incrLoadInfo);
    }

    synchronized (allSchemaCaches) {
      OlapSchemaCache cache = allSchemaCaches.get(schema);
      if (cache != null)
        cache.onSchemaIncrLoaded(context, schema, incrLoadInfo);
    }

    synchronized (sessions) {
      // Size is read once, so the list must not change during the loop; holding the sessions lock
      // prevents registration from changing it.
      for (int ii = 0, size = sessions.size(); ii < size; ii++) {
        IOlapSessionCacheManager session = sessions.get(ii);
        session.onSchemaIncrLoaded(context, schema, incrLoadInfo);
      }
    }

    if (cluster != null)
      cluster.onSchemaIncrLoaded(schema.getClusterRef());
  }

  @Override
  public void onSchemaIncrLoadedOnError(
    OlapEngineRequestContext context,
    OlapSchema schema) {
    // Failure is handled like success: the global cache and the schema are told, all of the
    // schema's result caches are dropped, then every holder is notified.
    if (allResultCaches != null) {
      synchronized (allResultCaches) {
        if (globalResultCache != null)
          globalResultCache.onSchemaIncrLoadedOnError(schema);
      }
    }

    schema.onSchemaIncrLoadedOnError();
    clearSchemaResultCaches(context, schema);

    synchronized (allSchemaTupleEvaluators) {
      OlapSchemaTupleEvaluators evaluators = allSchemaTupleEvaluators.get(schema);
      if (evaluators != null)
        evaluators.onSchemaIncrLoadedOnError(schema);
    }

    synchronized (allSchemaCaches) {
      OlapSchemaCache cache = allSchemaCaches.get(schema);
      if (cache != null)
        cache.onSchemaIncrLoadedOnError(context, schema);
    }

    synchronized (sessions) {
      for (IOlapSessionCacheManager session : sessions) {
        session.onSchemaIncrLoadedOnError(schema);
      }
    }

    if (cluster != null)
      cluster.onSchemaIncrLoadedOnError(schema.getClusterRef());
  }

  @Override
  public void onSchemaScriptStatementApplied(
    OlapEngineRequestContext context,
    OlapSchema schema,
    OlapScriptInformation information) {
    // Unlike the load events, the global result cache is not notified here; only the per-key
    // caches of the schema are dropped.
    schema.onScriptStatementApplied(information);
    clearSchemaResultCaches(context, schema);

    synchronized (allSchemaTupleEvaluators) {
      OlapSchemaTupleEvaluators evaluators = allSchemaTupleEvaluators.get(schema);
      if (evaluators != null)
        evaluators.onSchemaScriptStatementApplied(schema, information);
    }

    synchronized (allSchemaCaches) {
      OlapSchemaCache cache = allSchemaCaches.get(schema);
      if (cache != null)
        cache.onSchemaScriptStatementApplied(context, schema, information);
    }

    synchronized (sessions) {
      for (IOlapSessionCacheManager session : sessions) {
        session.onScriptStatementApplied(schema, information);
      }
    }

    if (cluster != null) {
      cluster.onSchemaScriptStatementApplied(schema.getClusterRef());
    }
  }

  @Override
  public void onSchemaUnloaded(
    OlapEngineRequestContext context,
    OlapSchema schema) {
    // The schema releases its resources first. Evaluators and schema cache each receive the event
    // and are then removed from their maps, so a later load starts from fresh entries.
    schema.onSchemaUnloaded(cleaner);

    if (allResultCaches != null) {
      synchronized (allResultCaches) {
        if (globalResultCache != null)
          globalResultCache.onSchemaUnloaded(schema);
      }
    }

    // Runs after the global cache has been told the schema is gone.
    clearSchemaResultCaches(context, schema);

    synchronized (allSchemaTupleEvaluators) {
      OlapSchemaTupleEvaluators evaluators = allSchemaTupleEvaluators.get(schema);
      if (evaluators != null) {
        evaluators.onSchemaUnloaded(schema);
        allSchemaTupleEvaluators.remove(schema);
      }
    }

    synchronized (allSchemaCaches) {
      OlapSchemaCache cache = allSchemaCaches.get(schema);
      if (cache != null) {
        cache.onSchemaUnloaded(context, schema);
        allSchemaCaches.remove(schema);
      }
    }

    synchronized (sessions) {
      for (IOlapSessionCacheManager session : sessions) {
        session.onSchemaUnloaded(schema);
      }
    }

    if (cluster != null) {
      cluster.onSchemaUnloaded(schema.getClusterRef());
    }
  }

  @Override
  public void onSchemaPartitionsUnloaded(
    OlapEngineRequestContext context,
    OlapSchema schema,
    OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo) {
    // Partition unload follows the incremental-load order and keeps the schema's evaluators and
    // schema cache.
    if (allResultCaches != null) {
      synchronized (allResultCaches) {
        if (globalResultCache != null)
          globalResultCache.onSchemaPartitionsUnloaded(schema, unloadPartitionsInfo);
      }
    }

    schema.onSchemaPartitionsUnloaded(unloadPartitionsInfo);
    clearSchemaResultCaches(context, schema);

    synchronized (allSchemaTupleEvaluators) {
      OlapSchemaTupleEvaluators evaluators = allSchemaTupleEvaluators.get(schema);
      if (evaluators != null)
        evaluators.onSchemaPartitionsUnloaded(schema, unloadPartitionsInfo);
    }

    synchronized (allSchemaCaches) {
      OlapSchemaCache cache = allSchemaCaches.get(schema);
      if (cache != null)
        cache.onSchemaPartitionsUnloaded(context, schema, unloadPartitionsInfo);
    }

    synchronized (sessions) {
      for (int ii = 0, size = sessions.size(); ii < size; ii++) {
        IOlapSessionCacheManager session = sessions.get(ii);
        session.onSchemaPartitionsUnloaded(schema, unloadPartitionsInfo);
      }
    }

    if (cluster != null)
      cluster.onSchemaPartitionsUnloaded(schema.getClusterRef());
  }

  @Override
  public void onSchemaPartitionsLoaded(
    OlapEngineRequestContext context,
    OlapSchema schema,
    OlapSchemaLoadPartitionsInfo loadPartitionsInfo) {
    // Partition load follows the same order as partition unload.
    if (allResultCaches != null) {
      synchronized (allResultCaches) {
        if (globalResultCache != null)
          globalResultCache.onSchemaPartitionsLoaded(schema, loadPartitionsInfo);
      }
    }

    schema.onSchemaPartitionsLoaded(loadPartitionsInfo);
    clearSchemaResultCaches(context, schema);

    synchronized (allSchemaTupleEvaluators) {
      OlapSchemaTupleEvaluators evaluators = allSchemaTupleEvaluators.get(schema);
      if (evaluators != null)
        evaluators.onSchemaPartitionsLoaded(schema, loadPartitionsInfo);
    }

    synchronized (allSchemaCaches) {
      OlapSchemaCache cache = allSchemaCaches.get(schema);
      if (cache != null)
        cache.onSchemaPartitionsLoaded(context, schema, loadPartitionsInfo);
    }

    synchronized (sessions) {
      for (int ii = 0, size = sessions.size(); ii < size; ii++) {
        IOlapSessionCacheManager session = sessions.get(ii);
        session.onSchemaPartitionsLoaded(schema, loadPartitionsInfo);
      }
    }

    if (cluster != null)
      cluster.onSchemaPartitionsLoaded(schema.getClusterRef());
  }

  @Override
  public void onSchemaPartitionsLoadError(
    OlapEngineRequestContext context,
    OlapSchema schema) {
    // The cluster is told through onSchemaPartitionsLoadedOnError, a name that differs from this
    // handler's.
    if (allResultCaches != null) {
      synchronized (allResultCaches) {
        if (globalResultCache != null)
          globalResultCache.onSchemaPartitionsLoadError(schema);
      }
    }

    schema.onSchemaPartitionsLoadError();
    clearSchemaResultCaches(context, schema);

    synchronized (allSchemaTupleEvaluators) {
      OlapSchemaTupleEvaluators evaluators = allSchemaTupleEvaluators.get(schema);
      if (evaluators != null)
        evaluators.onSchemaPartitionsLoadError(schema);
    }

    synchronized (allSchemaCaches) {
      OlapSchemaCache cache = allSchemaCaches.get(schema);
      if (cache != null)
        cache.onSchemaPartitionsLoadError(context, schema);
    }

    synchronized (sessions) {
      for (IOlapSessionCacheManager session : sessions) {
        session.onSchemaPartitionsLoadError(schema);
      }
    }

    if (cluster != null)
      cluster.onSchemaPartitionsLoadedOnError(schema.getClusterRef());
  }

  @Override
  public void onSchemaSecurityAllPermissionsRemoved(
    OlapEngineRequestContext context,
    OlapSchema schema) {
    // Neither the global result cache nor any other schema's caches are touched; every result
    // cache of this schema is dropped, whatever permission it is keyed on.
    schema.onSecurityAllPermissionsRemoved();
    clearSchemaResultCaches(context, schema);

    synchronized (allSchemaTupleEvaluators) {
      OlapSchemaTupleEvaluators evaluators = allSchemaTupleEvaluators.get(schema);
      if (evaluators != null)
        evaluators.onSchemaSecurityAllPermissionsRemoved(schema);
    }

    synchronized (allSchemaCaches) {
      OlapSchemaCache cache = allSchemaCaches.get(schema);
      if (cache != null)
        cache.onSchemaSecurityAllPermissionsRemoved(context, schema);
    }

    synchronized (sessions) {
      for (IOlapSessionCacheManager session : sessions) {
        session.onSecurityAllPermissionsRemoved(schema);
      }
    }

    if (cluster != null)
      cluster.onSchemaSecurityAllPermissionsRemoved(schema.getClusterRef());
  }

  @Override
  public void onSchemaSecurityPermissionsSwitched(
    OlapEngineRequestContext context,
    OlapSchema schema,
    String roleName,
    IOlapSchemaPermission newPerms,
    @Nullable IOlapSchemaPermission prevPerms) {
    // Only result caches keyed on the previous permission are dropped. For example, with keys (S,
    // permsA) and (S, permsB) and prevPerms equal to permsA, only the first key goes. When
    // prevPerms is null, no result cache is cleared.
    schema.onSecurityPermissionsSwitched(context, prevPerms);

    if (prevPerms != null)
      clearSchemaResultCaches(context, schema, prevPerms);

    synchronized (allSchemaTupleEvaluators) {
      OlapSchemaTupleEvaluators evaluators = allSchemaTupleEvaluators.get(schema);
      if (evaluators != null)
        evaluators.onSchemaSecurityPermissionsSwitched(schema, roleName, newPerms, prevPerms);
    }

    synchronized (allSchemaCaches) {
      OlapSchemaCache cache = allSchemaCaches.get(schema);
      if (cache != null)
        cache.onSchemaSecurityPermissionsSwitched(context, schema, roleName, newPerms, prevPerms);
    }

    synchronized (sessions) {
      for (int ii = 0, size = sessions.size(); ii < size; ii++) {
        IOlapSessionCacheManager session = sessions.get(ii);
        session.onSecurityPermissionsSwitched(context, schema, prevPerms);
      }
    }

    // This check runs after all local holders have been notified, so a perspective permission
    // still reaches them, but the exception stops the cluster from being told.
    if (newPerms instanceof OlapPerspectiveSchemaPermission)
      throw new RuntimeException("internal error: unexpected security permissions (perspective)");

    // The cluster form of the permissions is built even when no cluster is attached.
    S_FactPermsDef newPerms_ = newPerms.createClusterPerms();
    if (cluster != null)
      cluster.onSchemaSecurityPermissionsSwitched(schema.getClusterRef(), roleName, newPerms_);
  }

  /**
   * Matching keys are collected first and removed in a second pass, because removing while
   * iterating keySet would make the iteration fail. The list is allocated only when a match
   * exists.
   */
  private void clearSchemaResultCaches(OlapEngineRequestContext context, OlapSchema schema) {
    if (allResultCaches == null)
      return;

    synchronized (allResultCaches) {
      List<OlapResultCacheKey> toRemove = null;

      for (OlapResultCacheKey key : allResultCaches.keySet()) {
        if (key.getSchema().equals(schema)) {
          if (toRemove == null)
            toRemove = new ArrayList<>();

          toRemove.add(key);
        }
      }

      if (toRemove != null) {
        for (OlapResultCacheKey key : toRemove) {
          // Each removed cache is cleared with the request context, so no entry outlives its key
          // in the map.
          OlapResultCache cache = allResultCaches.remove(key);

          if (cache != null)
            cache.clear(context);
        }
      }
    }
  }

  /**
   * Same two-pass removal, but a key must match both the schema and the permission through equals.
   * The only caller passes a non-null previous permission.
   */
  private void clearSchemaResultCaches(OlapEngineRequestContext context, OlapSchema schema, @Nullable IOlapSchemaPermission permissions) {
    if (allResultCaches == null)
      return;

    synchronized (allResultCaches) {
      List<OlapResultCacheKey> toRemove = null;

      for (OlapResultCacheKey key : allResultCaches.keySet()) {
        if (key.getSchema().equals(schema) && key.getSchemaPermission().equals(permissions)) {
          if (toRemove == null)
            toRemove = new ArrayList<>();

          toRemove.add(key);
        }
      }

      if (toRemove != null) {
        for (OlapResultCacheKey key : toRemove) {
          OlapResultCache cache = allResultCaches.remove(key);

          if (cache != null)
            cache.clear(context);
        }
      }
    }
  }

  /**
   * Clears each cache, then empties the map, so the next request recreates caches lazily. The
   * global cache object itself is not notified here.
   */
  private void clearAllSchemaResultCaches(OlapEngineRequestContext context) {
    if (allResultCaches == null)
      return;

    synchronized (allResultCaches) {
      for (OlapResultCache cache : allResultCaches.values()) {
        cache.clear(context);
      }

      allResultCaches.clear();
    }
  }
}
