/*
 * Receives usage counts; each callback defaults to a no-op, so implementers override only what
 * they use.
 */
package rallemex.common.cache;

public interface CdLRUCacheListener {

	default void onNil (final long nil) {
    }

	default void onPrevHit (final long hit) {
    }

	default void onHit (final long hit) {
    }

	default void onMiss (final long miss) {
    }
}
