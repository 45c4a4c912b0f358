package rallemex.iccube.collection;

import org.jetbrains.annotations.Nullable;

/**
 * Pull-style iterator: next() returns null to signal the end, so null cannot be a real element.
 */
public interface IOlapIterator<T> {
    void reset();

    /**
     * @return null when at the end
     */
    @Nullable
    T next();

    default void doneForLog() {
    }
}
