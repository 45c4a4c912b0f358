/*
 * Builder context for browsing table data in a report query: it always uses TABLE_BROWSING mode
 * with the FULL_LOAD phase, and both the schema and its definition may be null.
 */
package rallemex.iccube.builder.model.impl.reportquery;

import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.OlapBuilderContextMode;
import rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.iccube.olap.component.command.builtin.OlapEngineLoadSchemaParams;
import rallemex.iccube.olap.component.command.builtin.OlapEngineOfflineMode;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.goodies.incrload.IncrLoadPhase;
import rallemex.iccube.olap.schema.OlapSchema;

import org.jetbrains.annotations.Nullable;

public class OlapReportQueryContext extends OlapBuilderContext {
    public OlapReportQueryContext(OlapEngineRequestContext requestContext, @Nullable OlapSchema schema, @Nullable IOlapBuilderSchemaDef schemaDef) {
        super(requestContext,
            createLoadParams(),
            OlapBuilderContextMode.TABLE_BROWSING,
            IncrLoadPhase.FULL_LOAD,
            schema,
            schemaDef);
    }

    /**
     * The load parameters are built from constants only, so every instance gets identical settings
     * regardless of its request.
     */
    private static OlapEngineLoadSchemaParams createLoadParams() {
        return new OlapEngineLoadSchemaParams(null, false, -1, -1, OlapEngineOfflineMode.OFF, null, false);
    }
}
