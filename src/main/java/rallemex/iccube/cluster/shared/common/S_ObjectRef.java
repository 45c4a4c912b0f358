package rallemex.iccube.cluster.shared.common;

import org.jetbrains.annotations.Nullable;

/**
 * Late-bound link to a cluster object. The ref is created first and passed around; the object it
 * stands for binds itself once created, so holders of the ref can reach it without a lookup. Refs
 * are equal when they are of the same class and carry the same uid; the debug label only shows in
 * messages.
 */
public abstract class S_ObjectRef<T> {
    private final String __debug;
    private final long uid;

    @Nullable
    private volatile T referenced;

    protected S_ObjectRef(String __debug, long uid) {
        this.__debug = __debug;
        this.uid = uid;
    }

    /**
     * Null until the referenced object has bound itself.
     */
    @Nullable
    public T getReferenced() {
        return referenced;
    }

    /**
     * The target may be set only once.
     */
    public void setReferenced(T referenced) {
        // A second bind throws, even with the same object.
        if (this.referenced != null) {
            // not expected
            throw new RuntimeException("internal error: duplicated referenced object [" + this + "]");
        }
        this.referenced = referenced;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The debug label is left out, so two refs of one class with the same uid are equal
        // whatever their labels.
        return uid == ((S_ObjectRef<?>) o).uid;
    }

    @Override
    public int hashCode() {
        // Only the uid is hashed, matching equals.
        return Long.hashCode(uid);
    }

    @Override
    public String toString() {
        return __debug + "#" + uid;
    }
}
