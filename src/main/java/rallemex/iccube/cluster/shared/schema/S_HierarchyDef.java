/*
 * Holds the schema entry of one hierarchy: its name, whether it is a base hierarchy, and its fixed
 * tuple dimensionality index. It also holds its highest member index, which resize can raise or
 * lower later. Arrays that are indexed by member should be sized with getMemberIndexArrayLength.
 */
package rallemex.iccube.cluster.shared.schema;

import rallemex.iccube.cluster.node.schema.N_BuildSchemaContext;

import org.apache.log4j.Logger;

public class S_HierarchyDef {
    private final String name;
    private final boolean isBase;
    private final int tupleDimensionalityIndex;
    /**
     * Volatile, so that a resize on one thread is seen by readers on other threads.
     */
    private volatile int maxMemberIndex;

    public S_HierarchyDef(String name, boolean isBase, int tupleDimensionalityIndex, int maxMemberIndex) {
        this.name = name;
        this.isBase = isBase;
        this.tupleDimensionalityIndex = tupleDimensionalityIndex;
        this.maxMemberIndex = maxMemberIndex;
    }

    public String getName() {
        return name;
    }
    public boolean isBase() {
        return isBase;
    }

    public int getTupleDimensionalityIndex() {
        return tupleDimensionalityIndex;
    }

    /**
     * Member indices run from 0 up to maxMemberIndex inclusive, so a max of 9 needs a length of
     * 10.
     */
    public int getMemberIndexArrayLength() {
        return maxMemberIndex + 1;
    }

    /**
     * Logs every call at info level. A new value is written only when it differs from the current
     * one, and then the log line shows the old and new values.
     */
    public void resize(N_BuildSchemaContext context, int maxMemberIndex) {
        Logger logger = context.loggers().builder();
        if(this.maxMemberIndex != maxMemberIndex) {
            if(logger.isInfoEnabled()) {
                logger.info("[builder] on-dimension-changed [hierarchy:" + name + "] [idx:" + tupleDimensionalityIndex + "] [" + System.identityHashCode(this) + "] [from:" + this.maxMemberIndex + "] [to:" + maxMemberIndex + "]");
            }
            this.maxMemberIndex = maxMemberIndex;
        } else {
            if(logger.isInfoEnabled()) {
                logger.info("[builder] on-dimension-changed [hierarchy:" + name + "] [idx:" + tupleDimensionalityIndex + "] [" + System.identityHashCode(this) + "] [" + this.maxMemberIndex + "]");
            }
        }
    }
}
