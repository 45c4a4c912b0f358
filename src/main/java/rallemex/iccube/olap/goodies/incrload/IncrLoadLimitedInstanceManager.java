/*
 * Allows at most max successful incremental loads in any sliding window of periodMs.
 * latestIncrLoad holds success timestamps newest first, capped at max entries, and acceptIncrLoad
 * admits a load while fewer than max are recorded or once the oldest is at least a period old.
 * Every access to the list synchronizes on the list itself.
 */
package rallemex.iccube.olap.goodies.incrload;

import java.util.LinkedList;

public class IncrLoadLimitedInstanceManager extends IncrLoadInstanceManager {

    private final long periodMs;
    private final int max;
    private final LinkedList<Long> latestIncrLoad = new LinkedList<Long>();

    public IncrLoadLimitedInstanceManager(long periodMs, int max) {
        this.periodMs = periodMs;
        this.max = max;
    }

    @Override
    public boolean isRealTime() {
        return false;
    }

    @Override
    public void onIncrLoadSucceeded() {
        final long now = System.currentTimeMillis();
        synchronized (latestIncrLoad) {
            latestIncrLoad.addFirst(now);
            // Dropping the oldest keeps exactly the latest max timestamps, which is all
            // acceptIncrLoad needs to judge the window.
            if (latestIncrLoad.size() > max) {
                latestIncrLoad.removeLast();
            }
        }
    }

    @Override
    public boolean acceptIncrLoad() {
        final long nowMS = System.currentTimeMillis();
        synchronized (latestIncrLoad) {
            if (latestIncrLoad.size() < max) {
                return true;
            }
            final long oldestMS = latestIncrLoad.getLast();
            final long currentPeriodStartMS = nowMS - periodMs;
            // With periodMs 86,400,000 and max 3, if three loads are recorded and the oldest is
            // 90,000,000 ms old, it lies outside the window and the load is accepted.
            return oldestMS <= currentPeriodStartMS;
        }
    }

    @Override
    public String incrLoads() {
        final long now = System.currentTimeMillis();
        synchronized (latestIncrLoad) {
            final StringBuilder sb = new StringBuilder();
            // Produces text such as "3/86400000 [ now : t - loads : a, b]", with loads listed
            // newest first.
            sb.append(max).append("/").append(periodMs);
            sb.append(" [ now : ").append(now).append(" - loads : ");
            boolean first = true;
            for (long load : latestIncrLoad) {
                if (!first) {
                    sb.append(", ");
                }
                sb.append(load);
                first = false;
            }
            sb.append("]");
            return sb.toString();
        }
    }
}
