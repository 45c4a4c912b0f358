/*
 * Reference to an S_MeasureGroupDef that also carries the measure group name and a unique id.
 */
package rallemex.iccube.cluster.shared.schema;

import rallemex.iccube.cluster.shared.common.S_ObjectRef;

import java.util.concurrent.atomic.AtomicLong;

public class S_MeasureGroupRef extends S_ObjectRef<S_MeasureGroupDef> {
    /**
     * A counter shared across the class; getAndIncrement gives ids 0, 1, 2 and so on, without
     * repeats even across threads.
     */
    private static final AtomicLong NEXT_UID = new AtomicLong(0L);

    private final String measureGroupName;

    public S_MeasureGroupRef(String __debug, String measureGroupName) {
        super(__debug, NEXT_UID.getAndIncrement());
        this.measureGroupName = measureGroupName;
    }

    public String getMeasureGroupName() {
        return measureGroupName;
    }
}
