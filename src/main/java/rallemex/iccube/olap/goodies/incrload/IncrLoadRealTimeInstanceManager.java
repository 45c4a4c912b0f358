/*
 * Places no limit on incremental loads: every request is accepted and successes are not recorded.
 */
package rallemex.iccube.olap.goodies.incrload;

public class IncrLoadRealTimeInstanceManager extends IncrLoadInstanceManager {

    @Override
    public boolean isRealTime() {
        return true;
    }

    @Override
    public void onIncrLoadSucceeded() {
    }

    @Override
    public boolean acceptIncrLoad() {
        return true;
    }

    @Override
    public String incrLoads() {
        return "real-time : n/a";
    }
}
