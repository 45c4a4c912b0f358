package rallemex.iccube.olap.util;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.olap.entity.tuple.OlapTuple;

/**
 * Checks whether two tuples exist together.
 */
@FunctionalInterface
@CdThreadSupport(CdThreadSupportLevel.THREAD_SAFE)
public interface IOlapExistCalculator {

    /**
     * @param tuple1 first tuple
     * @param tuple2 second tuple
     *
     * @return {@code true} if the two tuples exist together, {@code false} otherwise
     */
    boolean exists(OlapTuple tuple1, OlapTuple tuple2);

}
