/*
 * Notified by the result store after it deletes a result, unless the deletion suppresses events.
 */
package rallemex.iccube.olap.eval.cache.result.store;

public interface IOlapResultStoreListener {
    void onReferenceRemoved(OlapResultStoreReference reference);
}
