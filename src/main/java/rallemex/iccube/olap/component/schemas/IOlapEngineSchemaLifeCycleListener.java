/*
 * Callback contract for schema life-cycle events. Each method receives the request context and the
 * affected schema, plus extra detail where one applies: an incremental job id for the two start
 * phases, incremental-load info, partition load or unload info, or script information for an
 * applied statement. Full loads, incremental loads and partition loads each have their own error
 * callback, and full-load errors also have a separate cleanup callback. Every method returns void,
 * so a listener cannot report a result back through this interface.
 */
package rallemex.iccube.olap.component.schemas;

import rallemex.iccube.common.OlapListener;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.eval.script.OlapScriptInformation;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.iccube.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.iccube.olap.schema.OlapSchemaUnloadPartitionsInfo;

public interface IOlapEngineSchemaLifeCycleListener extends OlapListener
{
    void onSchemaStartedPhaseI( OlapEngineRequestContext ctx, OlapSchema schema, String incrJobId );

    void onSchemaStartedPhaseII( OlapEngineRequestContext ctx, OlapSchema schema, String incrJobId );

    void onSchemaLoadedDone( OlapEngineRequestContext ctx, OlapSchema schema );

    void onSchemaLoaded( OlapEngineRequestContext ctx, OlapSchema schema );

    void onSchemaLoadedOnError( OlapEngineRequestContext ctx, OlapSchema schema );

    void onSchemaLoadedOnErrorCleanup( OlapEngineRequestContext ctx, OlapSchema schema );

    void onSchemaIncrLoaded( OlapEngineRequestContext ctx, OlapSchema schema, OlapSchemaIncrLoadInfo info );

    void onSchemaIncrLoadedOnError( OlapEngineRequestContext ctx, OlapSchema schema );

    void onSchemaScriptStatementApplied( OlapEngineRequestContext ctx, OlapSchema schema, OlapScriptInformation info );

    void onSchemaUnloaded( OlapEngineRequestContext ctx, OlapSchema schema );

    void onSchemaPartitionsUnloaded( OlapEngineRequestContext ctx, OlapSchema schema,
                                     OlapSchemaUnloadPartitionsInfo info );

    void onSchemaPartitionsLoaded( OlapEngineRequestContext ctx, OlapSchema schema, OlapSchemaLoadPartitionsInfo info );
    void onSchemaPartitionsLoadError( OlapEngineRequestContext ctx, OlapSchema schema );
}
