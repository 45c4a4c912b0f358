/*
 * Callback contract a schema build calls as it moves through dimensions, facts and the whole
 * schema, including the final result and errors; it also reports whether incremental loading is
 * active.
 */
package rallemex.iccube.builder;

import rallemex.iccube.common.IOlapContext;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.facts.OlapFactMeasureGroupBaseManager;

public
interface IOlapBuilderContext
        extends IOlapContext
{
    boolean isIncrLoadActive();

    void onDimensionProcessingCompleted(OlapDimension dimension);

    void onAllDimensionsProcessingCompleted();

    void onFactsProcessingCompleted(OlapFactMeasureGroupBaseManager factsManager);

    void onSchemaProcessingCompleted();

    void onSchemaProcessingDone(boolean result);

    void onSchemaProcessingOnError();
}
