/*
 * Keeps idle executors for reuse, grouped by a configuration of thread count and queue size. A get
 * pops an idle executor for that configuration or builds a new one and reports the creation to
 * monitoring. A release pushes the executor back onto the list for its own configuration. The
 * class has no locking of its own, and OlapMdxExecutorsContainer calls it only while holding the
 * matching map lock.
 */
package rallemex.iccube.olap.eval.evaluator;

import rallemex.iccube.configuration.component.OlapEngineMdxEvalProfile;
import rallemex.iccube.olap.eval.evaluator.monitoring.OlapMdxExecutorMonitoring;
import rallemex.iccube.olap.eval.extra.OlapMdxExtraExecutor;
import rallemex.iccube.olap.eval.facts.cells.OlapMdxCellExecutor;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Pool of executors
 *
 */
public class OlapMdxExecutorsPool {

  private final OlapMdxExecutorMonitoring monitoring;

  /**
   * Lists of idle cell executors; a list can become empty but is never removed from the map.
   */
  private final Map<OlapMdxExecutorConfiguration, LinkedList<OlapMdxCellExecutor>> cellExecutors = new HashMap<>();

  private final Map<OlapMdxExecutorConfiguration, LinkedList<OlapMdxExtraExecutor>> extraExecutors = new HashMap<>();

  public OlapMdxExecutorsPool(OlapMdxExecutorMonitoring monitoring) {
    this.monitoring = monitoring;
  }

  /**
   * Shutdown cell executors
   */
  public void shutdownNowCellExecutors() {
    // Covers only idle pooled executors; the ones in use are stopped by the container.
    for (List<OlapMdxCellExecutor> executors : this.cellExecutors.values()) {
      for (OlapMdxCellExecutor executor : executors) {
        executor.shutdownNow();
      }
    }
  }

  /**
   * Shutdown extra executors
   */
  public void shutdownNowExtraExecutors() {
    for (List<OlapMdxExtraExecutor> executors : this.extraExecutors.values()) {
      for (OlapMdxExtraExecutor executor : executors) {
        executor.shutdownNow();
      }
    }
  }

  /**
   * Gets / Creates a new cell executor from the pool based on profile setting.
   *
   * @param profile The profile
   * @return An executor
   */
  public OlapMdxCellExecutor getOrCreateCellExecutor(OlapEngineMdxEvalProfile profile) {
    // A fresh configuration is used as the map key, so whether profiles share pooled executors
    // depends on how OlapMdxExecutorConfiguration defines equality.
    OlapMdxExecutorConfiguration configuration = new OlapMdxExecutorConfiguration(profile.getCellThreadCount(),
                                                                                  profile.getCellQueueSize());

    OlapMdxCellExecutor executor;
    LinkedList<OlapMdxCellExecutor> executors = this.cellExecutors.get(configuration);
    // The list is null if no executor with this configuration was ever released, and empty once
    // all released ones have been taken again.
    if (executors == null || executors.isEmpty()) {
      executor = new OlapMdxCellExecutor(configuration);
      // Monitoring hears only of newly built executors, not of reused ones.
      this.monitoring.onCreateCellExecutor(profile, executor);
    } else {
      // pop and the push in release both work at the head, so the most recently released executor
      // is reused first.
      executor = executors.pop();
    }

    return executor;
  }

  /**
   * Returns cell executor to pool.
   *
   * @param executor The executor
   */
  public void releaseCellExecutor(OlapMdxCellExecutor executor) {
    // The key is read from the executor itself, so it goes back to the list matching the thread
    // count and queue size it was built with.
    OlapMdxExecutorConfiguration configuration = executor.getConfiguration();

    LinkedList<OlapMdxCellExecutor> executors = this.cellExecutors.get(configuration);
    if (executors == null) {
      executors = new LinkedList<>();
      this.cellExecutors.put(configuration, executors);
    }

    executors.push(executor);
    this.monitoring.onDeleteCellExecutor(executor);
  }

  /**
   * Gets / Creates a new extra executor from the pool based on profile setting.
   *
   * @param profile The profile
   * @return An executor
   */
  public OlapMdxExtraExecutor getOrCreateExtraExecutor(OlapEngineMdxEvalProfile profile) {
    // Extra executors are keyed by the extra thread count and extra queue size, in a map separate
    // from the cell executors.
    OlapMdxExecutorConfiguration configuration = new OlapMdxExecutorConfiguration(profile.getExtraThreadCount(),
                                                                                  profile.getExtraQueueSize());

    OlapMdxExtraExecutor executor;
    LinkedList<OlapMdxExtraExecutor> executors = this.extraExecutors.get(configuration);
    if (executors == null || executors.isEmpty()) {
      executor = new OlapMdxExtraExecutor(configuration);
      this.monitoring.onCreateExtraExecutor(profile, executor);
    } else {
      executor = executors.pop();
    }

    return executor;
  }

  /**
   * Returns extra executor to pool.
   *
   * @param executor The executor
   */
  public void releaseExtraExecutor(OlapMdxExtraExecutor executor) {
    // As for cell executors, the executor's own configuration picks the list it returns to.
    OlapMdxExecutorConfiguration configuration = executor.getConfiguration();

    LinkedList<OlapMdxExtraExecutor> executors = this.extraExecutors.get(configuration);
    if (executors == null) {
      executors = new LinkedList<>();
      this.extraExecutors.put(configuration, executors);
    }

    executors.push(executor);
    this.monitoring.onDeleteExtraExecutor(executor);
  }

}
