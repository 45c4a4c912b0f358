package rallemex.iccube.olap.eval.evaluator;

import rallemex.iccube.common.IOlapContext;
import rallemex.iccube.configuration.component.OlapEngineMdxEvalConfiguration;
import rallemex.iccube.configuration.component.OlapEngineMdxEvalProfile;
import rallemex.iccube.configuration.component.OlapEngineMdxEvalProfileMonitoringMode;
import rallemex.iccube.olap.eval.evaluator.monitoring.OlapMdxExecutorMonitoring;
import rallemex.iccube.pub.principal.OlapPrincipal;
import rallemex.iccube.request.log.OlapRequestTracker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * Manage executors and profiles and limit effective number of MDX queries
 * according to application settings and license.
 *
 */
public class OlapMdxExecutorsManager {

  protected final OlapEngineMdxEvalProfileMonitoringMode monitoringMode;

  protected final OlapMdxExecutorMonitoring monitoring;

  private final OlapEngineMdxEvalConfiguration configuration;

  /**
   * Caps concurrent MDX requests across all profiles; with simultaneous queries unlicensed it has
   * a single permit, so requests run one at a time.
   */
  private final Semaphore globalActiveMdxCount;

  /**
   * Holds entries only for profiles with a per-profile count of at least 1 and only when
   * simultaneous queries are licensed; other profiles have no per-profile limit. Keys rely on the
   * profile's equals and hashCode.
   */
  private final Map<OlapEngineMdxEvalProfile, Semaphore> profileActiveMdxCounts = new HashMap<>();

  private final OlapMdxExecutorsContainer executors;

  public OlapMdxExecutorsManager(boolean simultaneousMdxQueryLicensed,
                                 boolean multithreadedMdxQueryLicensed,
                                 OlapEngineMdxEvalConfiguration configuration) {
    this.configuration = configuration;
    // A missing monitoring mode falls back to NONE so monitoring is never built from null.
    this.monitoringMode = (configuration.getMonitoringMode() != null) ? configuration.getMonitoringMode()
            : OlapEngineMdxEvalProfileMonitoringMode.NONE;
    this.monitoring = OlapMdxExecutorMonitoring.create(this.monitoringMode);

    if (simultaneousMdxQueryLicensed) {
      this.globalActiveMdxCount = new Semaphore(configuration.getActiveMdxRequestCount());
      List<OlapEngineMdxEvalProfile> profiles = configuration.getProfiles();
      for (OlapEngineMdxEvalProfile profile : profiles) {
        int count = profile.getActiveMdxRequestCount();
        // Counts of 0 or less mean no per-profile limit rather than a semaphore that never grants
        // a permit.
        if (count >= 1) {
          this.profileActiveMdxCounts.put(profile, new Semaphore(count));
        }
      }
    } else {
      // The configured global and per-profile counts are ignored here.
      this.globalActiveMdxCount = new Semaphore(1);
    }

    this.executors = new OlapMdxExecutorsContainer(configuration, this.monitoring);
  }

  /**
   * Shutdown executors
   */
  public void shutdownNow() {
    this.executors.shutdownNow();
  }

  /**
   * Get monitoring
   *
   * @return Monitoring
   */
  public OlapMdxExecutorMonitoring getMonitoring() {
    return this.executors.getMonitoring();
  }

  /**
   * Get queued task count for default server profile
   *
   * @return Queued tasks count
   */
  public long getQueuedTaskCountForServerDefaultProfile() {
    return this.executors.getQueuedTaskCountForServerDefaultProfile();
  }

  /**
   * Indicates if cells loaded can be processed using parallel threads or not.
   *
   * @return true if all profiles enable multi-threaded execution
   */
  public boolean isCellProcessingMultiThreaded() {
    List<OlapEngineMdxEvalProfile> profiles = this.configuration.getProfiles();
    for (OlapEngineMdxEvalProfile profile : profiles) {
      // A single profile with at most one cell thread makes the whole answer false, whichever
      // profile a request later uses.
      if (profile.getCellThreadCount() <= 1) {
        return false;
      }
    }
    return true;
  }

  /**
   * Indicates if extra processing is activated or not (one thread in profile
   * configuration is sufficient to return true).
   *
   * @param profile The profile used for evaluation
   * @return true if the extra processing is activated, otherwise false
   */
  public boolean isExtraProcessingActivated(OlapEngineMdxEvalProfile profile) {
    return profile.getExtraThreadCount() > 0;
  }

  /**
   * Limit number of "globally" (accross all profiles) MDX request execution in parallel.
   *
   * @param context The context
   * @throws InterruptedException Be interrupted whilst waiting for a permit
   */
  public void acquireGlobalMdxRequestPermit(IOlapContext context) throws InterruptedException {
    // Tracker hooks surround the blocking acquire so waiting, acquired and interrupted states can
    // be told apart; an interrupted wait holds no permit and must not be released.
    OlapRequestTracker.onMdxRequestCountAcquirePermitStarted(context, this.globalActiveMdxCount, null);
    try {
      this.globalActiveMdxCount.acquire();
      OlapRequestTracker.onMdxRequestCountAcquirePermitDone(context, this.globalActiveMdxCount, null);
    } catch (InterruptedException ex) {
      OlapRequestTracker.onMdxRequestCountAcquirePermitInterrupted(context, this.globalActiveMdxCount, null);
      throw ex;
    }
  }

  /**
   * Release the permit retrieved when calling {@code acquireGlobalMdxRequestPermit}.
   *
   * @param context The context
   * @see #acquireGlobalMdxRequestPermit
   */
  public void releaseGlobalMdxRequestPermit(IOlapContext context) {
    OlapRequestTracker.onMdxRequestCountReleasePermitStarted(context, this.globalActiveMdxCount, null);
    try {
      // Release is unconditional: calling it without a matching acquire adds a permit and raises
      // the global limit.
      this.globalActiveMdxCount.release();
    } finally {
      OlapRequestTracker.onMdxRequestCountReleasePermitDone(context, this.globalActiveMdxCount, null);
    }
  }

  /**
   * Limit number of "by-profile" MDX request execution in parallel.
   *
   * @param context The context
   * @param profile The profile
   * @return true if a permit was acquired, otherwise false
   * @throws InterruptedException Be interrupted whilst waiting for a permit
   */
  public boolean acquireProfileMdxRequestPermit(IOlapContext context,
                                                OlapEngineMdxEvalProfile profile) throws InterruptedException {
    // A null result means this profile is unlimited; callers must call
    // releaseProfileMdxRequestPermit only when this returned true, as release throws for such
    // profiles.
    Semaphore permit = this.profileActiveMdxCounts.get(profile);
    if (permit != null) {
      OlapRequestTracker.onMdxRequestCountAcquirePermitStarted(context, permit, profile.getName());
      try {
        permit.acquire();
        OlapRequestTracker.onMdxRequestCountAcquirePermitDone(context, permit, profile.getName());
      } catch (InterruptedException ex) {
        OlapRequestTracker.onMdxRequestCountAcquirePermitInterrupted(context, permit, profile.getName());
        throw ex;
      }
      return true;
    }
    return false;
  }

  /**
   * Release the permit retrieved when calling {@code acquireProfileMdxRequestPermit}.
   *
   * @param context The context
   * @param profile The profile
   * @see #acquireProfileMdxRequestPermit
   */
  public void releaseProfileMdxRequestPermit(IOlapContext context,
                                             OlapEngineMdxEvalProfile profile) {
    Semaphore permit = this.profileActiveMdxCounts.get(profile);
    if (permit == null) {
      throw new RuntimeException("internal error: missing MDX evaluation permit for profile (" + profile.getName() + ")");
    }

    OlapRequestTracker.onMdxRequestCountReleasePermitStarted(context, permit, profile.getName());
    try {
      permit.release();
    } finally {
      OlapRequestTracker.onMdxRequestCountReleasePermitDone(context, permit, profile.getName());
    }
  }

  /**
   * Gets the cell executor.
   *
   * @param principal The principal
   * @param profile   The profile
   * @return the cell executor
   */
  public OlapMdxCellExecutorReference getOrCreateCellExecutor(OlapPrincipal principal,
                                                              OlapEngineMdxEvalProfile profile) {
    OlapMdxCellExecutorReference executor = this.executors.getOrCreateCellExecutor(principal, profile);
    return executor;
  }

  /**
   * Release the executor.
   *
   * @param executor The executor
   * @see #getOrCreateCellExecutor
   */
  public void releaseCellExecutor(OlapMdxCellExecutorReference executor) {
    this.executors.releaseCellExecutor(executor);
  }

  /**
   * Gets the extra executor.
   *
   * @param principal The principal
   * @param profile   The profile
   * @return the extra executor
   */
  public OlapMdxExtraExecutorReference getOrCreateExtraExecutor(OlapPrincipal principal,
                                                                OlapEngineMdxEvalProfile profile) {
    OlapMdxExtraExecutorReference executor = this.executors.getOrCreateExtraExecutor(principal, profile);
    return executor;
  }

  /**
   * Release the executor.
   *
   * @param executor The executor
   * @see #getOrCreateExtraExecutor
   */
  public void releaseExtraExecutor(OlapMdxExtraExecutorReference executor) {
    this.executors.releaseExtraExecutor(executor);
  }

}
