package rallemex.iccube.cluster.shared.common;

/**
 * Ref of a node-side context; the context binds itself to the ref when the node creates it.
 */
public abstract class S_ContextRef extends S_ObjectRef<Object> {

    protected S_ContextRef(String __debug, long uid) {
        super(__debug, uid);
    }

    /**
     * True once the node-side context has been created for this ref.
     */
    public boolean isCreated() {
        // Reads the volatile target, so a binding made on another thread is seen.
        return getReferenced() != null;
    }
}
