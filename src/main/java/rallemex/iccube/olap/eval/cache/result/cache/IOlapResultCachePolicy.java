/*
 * Contract for deciding whether a computed result may enter the global result cache. An
 * implementation is configured from the service configuration and asked per result through
 * canCache. It is told of schema lifecycle events so it can drop state tied to a schema, and reset
 * clears it when the global cache invalidates itself. OlapGlobalResultCache makes these calls
 * while holding its store lock.
 */
package rallemex.iccube.olap.eval.cache.result.cache;

import rallemex.iccube.configuration.OlapConfigurationException;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.eval.cache.result.store.OlapResultStoreReferenceKey;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.iccube.pub.common.IOlapServiceConfiguration;

public interface IOlapResultCachePolicy {
    /**
     * Configures this policy.
     */
    void configure(IOlapServiceConfiguration properties) throws OlapConfigurationException;

    /**
     * Checks if the result described by the specified {@link rallemex.iccube.olap.eval.cache.result.store.OlapResultStoreReferenceKey} must be cached or not.
     */
    boolean canCache(OlapEngineRequestContext context, OlapResultCacheKey cacheKey, OlapResultStoreReferenceKey resultKey);

    void onSchemaIncrLoaded(OlapSchema schema, OlapSchemaIncrLoadInfo incrLoadInfo);

    void onSchemaIncrLoadedOnError(OlapSchema schema);

    void onSchemaUnloaded(OlapSchema schema);

    void onSchemaPartitionsUnloaded(OlapSchema schema);

    void onSchemaPartitionsLoaded(OlapSchema schema);

    void onSchemaPartitionsLoadError(OlapSchema schema);

    /**
     * Resets all internal state.
     */
    void reset();
}
