/*
 * Hands out shared, reference-counted cell and extra executors, keyed by a string built from the
 * profile's fork mode and the caller's principal. A get-or-create call looks up the key and, on a
 * miss, borrows an executor from the pool and wraps it in a reference before incrementing its
 * count. A release decrements the count, and at zero it removes the entry and gives the executor
 * back to the pool. Each map is guarded by synchronizing on that map itself, and the pool is only
 * called while the matching lock is held. Each get therefore needs exactly one matching release.
 */
package rallemex.iccube.olap.eval.evaluator;

import rallemex.iccube.configuration.component.OlapEngineMdxEvalConfiguration;
import rallemex.iccube.configuration.component.OlapEngineMdxEvalProfile;
import rallemex.iccube.configuration.component.OlapEngineMdxEvalProfileForkMode;
import rallemex.iccube.olap.eval.evaluator.monitoring.OlapMdxExecutorMonitoring;
import rallemex.iccube.olap.eval.extra.OlapMdxExtraExecutor;
import rallemex.iccube.olap.eval.facts.cells.OlapMdxCellExecutor;
import rallemex.iccube.pub.principal.OlapPrincipal;
import rallemex.iccube.pub.tenant.OlapTenant;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Container of "in use" executors.
 *
 */
public class OlapMdxExecutorsContainer {

  private final OlapMdxExecutorMonitoring monitoring;

  /**
   * Key to the in-use reference; read and written only inside synchronized(cellExecutors).
   */
  private final Map<String, OlapMdxCellExecutorReference> cellExecutors = new HashMap<>();

  private final Map<String, OlapMdxExtraExecutorReference> extraExecutors = new HashMap<>();

  private final OlapMdxExecutorsPool pool;

  /**
   * Holds "server:" plus the name of the first profile that is default and uses SERVER fork mode,
   * or null if there is none; it has the same format that createExecutorKey builds, so the lookup
   * in getQueuedTaskCountForServerDefaultProfile hits the same entry.
   */
  @Nullable
  private final String keyForServerDefault;

  public OlapMdxExecutorsContainer(OlapEngineMdxEvalConfiguration configuration,
                                   OlapMdxExecutorMonitoring monitoring) {
    this.monitoring = monitoring;
    this.pool = new OlapMdxExecutorsPool(monitoring);

    // Evaluate the 'server/default' key if any
    String defaultServerKey = null;
    List<OlapEngineMdxEvalProfile> profiles = configuration.getProfiles();
    // The break means only the first matching profile is used when several are default with SERVER
    // mode.
    for (OlapEngineMdxEvalProfile profile : profiles) {
      if (profile.isDefault() && profile.getForkMode() == OlapEngineMdxEvalProfileForkMode.SERVER) {
        defaultServerKey = "server:" + profile.getName();
        break;
      }
    }
    this.keyForServerDefault = defaultServerKey;
  }

  public OlapMdxExecutorMonitoring getMonitoring() {
    return this.monitoring;
  }

  /**
   * In-use executors are stopped directly and then the pool's idle ones; the references stay in
   * the maps, so later releases still find them.
   */
  public void shutdownNow() {
    synchronized(this.cellExecutors) {
      // Shutdown all "in use" cell executors (no need to "return" them to the pool, the pool will be shutdown at the end!)
      for(OlapMdxCellExecutorReference executorREF : this.cellExecutors.values()) {
        OlapMdxCellExecutor executor = executorREF.getExecutor();
        executor.shutdownNow();
      }
      this.pool.shutdownNowCellExecutors();
    }

    synchronized(this.extraExecutors) {
      // Shutdown all "in use" extra executors (no need to "return" them to the pool, the pool will be shutdown at the end!)
      for(OlapMdxExtraExecutorReference executorREF: this.extraExecutors.values()) {
        OlapMdxExtraExecutor executor = executorREF.getExecutor();
        executor.shutdownNow();
      }
      this.pool.shutdownNowExtraExecutors();
    }
  }

  /**
   * Returns 0 when there is no default server profile, and also when no query currently holds that
   * executor, because an idle executor is back in the pool and no longer in the map.
   */
  public long getQueuedTaskCountForServerDefaultProfile() {
    // No default "server" profile
    if (this.keyForServerDefault == null) {
      return 0L;
    }

    // Retrieve task count for default (server) profile
    synchronized (this.cellExecutors) {
      OlapMdxCellExecutorReference executorREF = this.cellExecutors.get(this.keyForServerDefault);
      if (executorREF != null) {
        OlapMdxCellExecutor executor = executorREF.getExecutor();
        return executor.getQueuedTaskCount();
      }
    }

    return 0L;
  }

  public OlapMdxCellExecutorReference getOrCreateCellExecutor(OlapPrincipal principal,
                                                              OlapEngineMdxEvalProfile profile) {
    String key = createExecutorKey(principal, profile);

    // Lookup, creation and increment happen under one lock, so concurrent callers with the same
    // key share one executor instead of each borrowing from the pool.
    synchronized (this.cellExecutors) {
      OlapMdxCellExecutorReference executorREF = this.cellExecutors.get(key);
      if (executorREF == null) {
        OlapMdxCellExecutor executor = this.pool.getOrCreateCellExecutor(profile);
        executorREF = new OlapMdxCellExecutorReference(key, executor);
        this.cellExecutors.put(key, executorREF);
      }
      // The count is raised on every call, including the one that created the entry.
      executorREF.increment();
      return executorREF;
    }
  }

  public void releaseCellExecutor(OlapMdxCellExecutorReference executor) {
    // On straight release
    synchronized (this.cellExecutors) {
      // Example: two callers get "role:r", so the count is 2; the first release leaves 1 and the
      // entry stays; the second reaches 0, and the entry is removed and the executor pooled for
      // any later key with the same configuration.
      if (executor.decrement() <= 0) {
        this.cellExecutors.remove(executor.getKey());
        this.pool.releaseCellExecutor(executor.getExecutor());
      }
    }
  }

  /**
   * Same scheme as for cell executors, but with its own map and lock, so the two kinds never block
   * each other.
   */
  public OlapMdxExtraExecutorReference getOrCreateExtraExecutor(OlapPrincipal principal,
                                                                OlapEngineMdxEvalProfile profile) {
    String key = createExecutorKey(principal, profile);

    synchronized (this.extraExecutors) {
      OlapMdxExtraExecutorReference executorREF = this.extraExecutors.get(key);
      if (executorREF == null) {
        OlapMdxExtraExecutor executor = this.pool.getOrCreateExtraExecutor(profile);
        executorREF = new OlapMdxExtraExecutorReference(key, executor);
        this.extraExecutors.put(key, executorREF);
      }
      executorREF.increment();
      return executorREF;
    }
  }

  public void releaseExtraExecutor(OlapMdxExtraExecutorReference executor) {
    // On straight release
    synchronized (this.extraExecutors) {
      if (executor.decrement() <= 0) {
        this.extraExecutors.remove(executor.getKey());
        this.pool.releaseExtraExecutor(executor.getExecutor());
      }
    }
  }

  /**
   * Decides the sharing scope: a SERVER profile named "p" gives "server:p" for every user, while
   * USER mode for principal "u" gives "user:u" per user.
   */
  private static String createExecutorKey(OlapPrincipal principal,
                                          OlapEngineMdxEvalProfile profile) {
    OlapEngineMdxEvalProfileForkMode forkMode = profile.getForkMode();
    switch (forkMode) {
      case SERVER:
        return "server:" + profile.getName();

      case ROLE:
        return "role:" + principal.getRoleNameForMdxExecutionProfile();

      case TENANT:
        OlapTenant tenant = principal.getTenant();
        // Thrown before any lock is taken, so a failing caller leaves no count behind.
        if (tenant == null) {
          throw new RuntimeException("mdxEvalConfiguration (icCube.xml) : profile ( name : " + profile.getName() + " / forkMode : " + forkMode.name() + " ) - user (" + principal.getName() + ") has no tenant.");
        }
        return "tenant:" + tenant.getName();

      case USER:
        return "user:" + principal.getName();

      default:
        throw new RuntimeException("internal error: unexpected MDX profile fork mode");
    }
  }

}
