/*
 * Five levels of thread safety, from immutable down to thread-hostile.
 */
package rallemex.common.thread;

public enum CdThreadSupportLevel {
    IMMUTABLE,
    THREAD_SAFE,
    CONDITIONALLY_THREAD_SAFE,
    THREAD_COMPATIBLE,
    THREAD_HOSTILE,
}
