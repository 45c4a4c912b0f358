package rallemex.iccube.cluster.shared.schema;

import rallemex.iccube.cluster.shared.common.S_ObjectRef;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Ids come from a counter shared by all request sub-cube refs; the string is only a debug label.
 */
public class S_RequestSubCubeRef extends S_ObjectRef<S_RequestSubCubeDef> {
    private static final AtomicLong NEXT_UID = new AtomicLong(0L);

    public S_RequestSubCubeRef(String __debug) {
        // getAndIncrement hands out 0, 1, 2...; this counter is separate from other ref kinds.
        super(__debug, NEXT_UID.getAndIncrement());
    }
}
