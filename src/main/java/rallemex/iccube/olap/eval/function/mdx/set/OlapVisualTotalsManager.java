/*
 * Keeps one visual-totals cluster per hierarchy and answers caption and visual-member lookups for
 * members. add skips clusters with no hierarchy or no nodes, and a later cluster for the same
 * hierarchy replaces the earlier one. The map is read and written only under its own lock. Lookups
 * hold the lock just to fetch the cluster and query it afterwards.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMember;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

@CdThreadSupport(CdThreadSupportLevel.CONDITIONALLY_THREAD_SAFE)
public class OlapVisualTotalsManager {

    private final Map<OlapHierarchy, OlapVisualTotalsCluster> visualTotalsClusters = new HashMap<>();

    /**
     * Volatile so it can be read without the lock; it only ever turns true, on the first stored
     * cluster.
     */
    private volatile boolean isActive;

    public boolean isActive() {
        return isActive;
    }

    public void add(OlapVisualTotalsCluster cluster) {
        if (cluster.getHierarchy() != null && !cluster.isEmpty()) {
            synchronized(visualTotalsClusters) {
                visualTotalsClusters.put(cluster.getHierarchy(), cluster);
                isActive = true;
            }
        }
    }

    @Nullable
    public List<OlapMember> getVisualMembers(OlapMember member) {
        OlapVisualTotalsCluster cluster;

        synchronized (visualTotalsClusters) {
            cluster = visualTotalsClusters.get(member.getHierarchy());
        }

        if (cluster != null) {
            OlapVisualTotalsCluster.Node node = cluster.getClusterNode(member);
            if (node != null) {
                return node.getAllVisualMembers();
            }
        }

        return null;
    }

    /**
     * Falls back to the given caption both when the hierarchy has no cluster and when the member
     * is not a stored node.
     */
    public String getCaption(OlapMember member, String currentCaption) {
        OlapVisualTotalsCluster cluster;

        synchronized (visualTotalsClusters) {
            cluster = visualTotalsClusters.get(member.getHierarchy());
        }

        if (cluster != null) {
            String newCaption = cluster.getCaption(member, currentCaption);
            return newCaption;
        }

        return currentCaption;
    }

    /**
     * True only for members that are stored nodes in their hierarchy's cluster.
     */
    public boolean hasCaption(OlapMember member) {
        OlapVisualTotalsCluster cluster;

        synchronized (visualTotalsClusters) {
            cluster = visualTotalsClusters.get(member.getHierarchy());
        }

        if (cluster != null) {
            return cluster.hasCaption(member);
        }

        return false;
    }
}
