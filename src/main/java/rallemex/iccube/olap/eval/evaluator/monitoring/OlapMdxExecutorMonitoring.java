/*
 * Records, per evaluation profile name, the uids of the cell executors and extra executors it is
 * told about, and reports how many distinct uids each profile has. create returns an instance from
 * the static factory in TEST mode when the factory is set and returns non-null; otherwise it
 * returns a plain instance. Each map is guarded by synchronizing on that map, both when recording
 * and when counting. The delete and before/after processing hooks have empty bodies and nothing in
 * this class removes entries, so the per-profile counts only grow.
 */
package rallemex.iccube.olap.eval.evaluator.monitoring;

import rallemex.iccube.configuration.component.OlapEngineMdxEvalProfile;
import rallemex.iccube.configuration.component.OlapEngineMdxEvalProfileMonitoringMode;
import rallemex.iccube.olap.eval.extra.OlapMdxExtraExecutor;
import rallemex.iccube.olap.eval.facts.cells.OlapMdxCellExecutor;
import rallemex.iccube.pub.principal.OlapPrincipal;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class OlapMdxExecutorMonitoring {
    /**
     * Keys are profile names; values are sets of executor uids, so recording the same uid twice
     * for one profile counts it once.
     */
    private final Map<String, Set<Integer>> profileCellExecutors = new HashMap<>();
    private final Map<String, Set<Integer>> profileExtraExecutors = new HashMap<>();

    protected OlapMdxExecutorMonitoring() {
    }

    /**
     * Falls back to a new base instance when the mode is not TEST, when no factory is installed,
     * or when the factory returns null.
     */
    public static OlapMdxExecutorMonitoring create(OlapEngineMdxEvalProfileMonitoringMode mode) {
        if ((mode == OlapEngineMdxEvalProfileMonitoringMode.TEST) && (factory != null)) {
            final OlapMdxExecutorMonitoring monitoring = factory.create();
            if (monitoring != null) {
                return monitoring;
            }
        }
        return new OlapMdxExecutorMonitoring();
    }

    public void onCreateCellExecutor(OlapEngineMdxEvalProfile profile, OlapMdxCellExecutor executor) {
        // Locks the map itself; getProfileCellExecutorCounts takes the same lock, so the map and
        // its sets must only be touched while holding it.
        synchronized (profileCellExecutors) {
            final String name = profile.getName();
            final Set<Integer> executors = profileCellExecutors.computeIfAbsent(name, k -> new HashSet<>());
            executors.add(executor.getUid());
        }
    }

    public void onDeleteCellExecutor(OlapMdxCellExecutor executor) {
    }

    public void onBeforeCellProcessing(OlapPrincipal user, OlapEngineMdxEvalProfile profile, OlapMdxCellExecutor executor) {
    }

    public void onAfterCellProcessing(OlapPrincipal user, OlapEngineMdxEvalProfile profile, OlapMdxCellExecutor executor) {
    }

    /**
     * Reads a static uid counter on OlapMdxCellExecutor rather than the per-profile sets held
     * here, so the result does not depend on which profiles were recorded.
     */
    public int getCreatedCellExecutorCount() {
        return OlapMdxCellExecutor.getCurrentUid();
    }

    public void onCreateExtraExecutor(OlapEngineMdxEvalProfile profile, OlapMdxExtraExecutor executor) {
        synchronized (profileExtraExecutors) {
            final String name = profile.getName();
            final Set<Integer> executors = profileExtraExecutors.computeIfAbsent(name, k -> new HashSet<>());
            executors.add(executor.getUid());
        }
    }

    public void onDeleteExtraExecutor(OlapMdxExtraExecutor executor) {
    }

    public void onBeforeExtraProcessing(OlapPrincipal user, OlapEngineMdxEvalProfile profile, OlapMdxExtraExecutor executor) {
    }

    public void onAfterExtraProcessing(OlapPrincipal user, OlapEngineMdxEvalProfile profile, OlapMdxExtraExecutor executor) {
    }

    public int getCreatedExtraExecutorCount() {
        return OlapMdxExtraExecutor.getCurrentUid();
    }

    @Nullable
    public Integer getMaxRequestCount(String profile) {
        // The base class imposes no limit and returns null for every profile.
        return null;
    }

    public Map<String, Integer> getProfileCellExecutorCounts() {
        // Builds a fresh map under the lock so the caller can read it without holding the lock;
        // for example, uids {3, 7} recorded for profile "p" yield p -> 2.
        final var counts = new HashMap<String, Integer>();

        synchronized (profileCellExecutors) {
            for (var entry : profileCellExecutors.entrySet()) {
                final String name = entry.getKey();
                final Set<Integer> executors = entry.getValue();

                counts.put(name, executors.size());
            }
        }

        return counts;
    }

    public Map<String, Integer> getProfileExtraExecutorCounts() {
        final var counts = new HashMap<String, Integer>();

        synchronized (profileExtraExecutors) {
            for (var entry : profileExtraExecutors.entrySet()) {
                final String name = entry.getKey();
                final Set<Integer> executors = entry.getValue();

                counts.put(name, executors.size());
            }
        }

        return counts;
    }

    /**
     * Supplies the instance that create returns in TEST mode.
     */
    public interface Factory {
        OlapMdxExecutorMonitoring create();
    }

    /**
     * Public mutable static that create reads without synchronization; null means create always
     * builds a base instance.
     */
    @Nullable
    public static Factory factory;
}
