/*
 * Context info tied to a schema, which may be null, plus an optional empty token; the cube,
 * hierarchy and measure-group contexts extend it.
 */
package rallemex.iccube.olap.goodies.codecompletion;

import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.schema.OlapSchema;

import org.jetbrains.annotations.Nullable;

public class OlapCodeCompletionSchemaContextInfo extends OlapCodeCompletionContextInfo {
    @Nullable
    private final OlapSchema schema;
    @Nullable
    private final String emptyToken;

    public OlapCodeCompletionSchemaContextInfo(OlapEngineRequestContext context, OlapSchema schema) {
        // The two-argument form leaves the empty token null.
        this(context, schema, null);
    }

    public OlapCodeCompletionSchemaContextInfo(OlapEngineRequestContext context, @Nullable OlapSchema schema, @Nullable String emptyToken) {
        super(context);
        this.schema = schema;
        this.emptyToken = emptyToken;
    }

    @Override
    public OlapCodeCompletionContextInfo notAuthorized() {
        return new OlapCodeCompletionSchemaContextInfo(context, null);
    }

    @Override
    @Nullable
    public OlapSchema getSchema() {
        return schema;
    }

    @Override
    @Nullable
    public String getEmptyToken() {
        return emptyToken;
    }
}
