/*
 * Looks up a monitoring counter by name; the result may be null.
 */
package rallemex.iccube.olap.component.bigbrother;

import org.jetbrains.annotations.Nullable;

public interface IOlapBigBrotherMgr {
    @Nullable
    Double getMonitoringCounterValue(String name);
}
