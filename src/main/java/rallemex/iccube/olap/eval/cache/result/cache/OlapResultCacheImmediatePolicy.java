/*
 * A result cache policy that lets every result be cached at once: canCache always answers true,
 * and the configuration, schema load and unload, partition and reset callbacks do nothing, so it
 * keeps no state and its methods can be called in any order.
 */
package rallemex.iccube.olap.eval.cache.result.cache;

import rallemex.iccube.configuration.OlapConfigurationException;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.eval.cache.result.store.OlapResultStoreReferenceKey;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.iccube.pub.common.IOlapServiceConfiguration;

public class OlapResultCacheImmediatePolicy implements IOlapResultCachePolicy {
    /**
     * Reads no settings, so it never throws the declared exception.
     */
    @Override
    public void configure(IOlapServiceConfiguration configuration)
            throws OlapConfigurationException {

    }

    @Override
    public boolean canCache(OlapEngineRequestContext context, OlapResultCacheKey key,
                            OlapResultStoreReferenceKey resultKey) {
        // Context and both keys are not looked at, so even null arguments get true.
        return true;
    }

    @Override
    public void onSchemaIncrLoaded(OlapSchema schema, OlapSchemaIncrLoadInfo info) {

    }

    @Override
    public void onSchemaIncrLoadedOnError(OlapSchema schema) {

    }

    @Override
    public void onSchemaUnloaded(OlapSchema schema) {

    }

    @Override
    public void onSchemaPartitionsUnloaded(OlapSchema schema) {

    }

    @Override
    public void onSchemaPartitionsLoaded(OlapSchema schema) {

    }

    @Override
    public void onSchemaPartitionsLoadError(OlapSchema schema) {

    }

    @Override
    public void reset() {

    }


}
