package rallemex.iccube.cluster.shared.facts;

import rallemex.iccube.cluster.node.facts.N_FactPage;
import rallemex.iccube.cluster.shared.common.S_ObjectRef;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Ref of one fact page (partition); the page binds itself on creation. The partition name for
 * stats is the debug label.
 */
public class S_FactPageRef extends S_ObjectRef<N_FactPage> {
    /**
     * Shared by every fact page ref in the process, so uids never repeat; the first one is 0.
     */
    private static final AtomicLong NEXT_UID = new AtomicLong(0L);

    public S_FactPageRef(String nameForStats) {
        super(nameForStats, NEXT_UID.getAndIncrement());
    }
}
