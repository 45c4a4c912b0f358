/*
 * Reference to an S_MeasureDef whose id comes from its own counter, kept separate from the measure
 * group ids.
 */
package rallemex.iccube.cluster.shared.schema;

import rallemex.iccube.cluster.shared.common.S_ObjectRef;

import java.util.concurrent.atomic.AtomicLong;

public class S_MeasureRef extends S_ObjectRef<S_MeasureDef> {
    private static final AtomicLong NEXT_UID = new AtomicLong(0L);

    public S_MeasureRef(String __debug) {
        super(__debug, NEXT_UID.getAndIncrement());
    }
}
