/*
 * Schema context narrowed to a cube, which may be null, with an optional empty token. It keeps its
 * own empty-token field and passes none to the superclass. It inherits notAuthorized, so the
 * denied form loses the cube and the schema.
 */
package rallemex.iccube.olap.goodies.codecompletion;

import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.schema.OlapSchema;

import org.jetbrains.annotations.Nullable;

public class OlapCodeCompletionCubeContextInfo extends OlapCodeCompletionSchemaContextInfo {
    @Nullable
    private final OlapCube cube;
    @Nullable
    private final String emptyToken;

    /**
     * The three-argument form leaves the empty token null.
     */
    public OlapCodeCompletionCubeContextInfo(OlapEngineRequestContext context, OlapSchema schema, @Nullable OlapCube cube) {
        this(context, schema, cube, null);
    }

    public OlapCodeCompletionCubeContextInfo(OlapEngineRequestContext context, OlapSchema schema, @Nullable OlapCube cube, @Nullable String emptyToken) {
        super(context, schema);
        this.cube = cube;
        this.emptyToken = emptyToken;
    }

    @Override
    @Nullable
    public OlapCube getCube() {
        return cube;
    }

    @Override
    @Nullable
    public String getEmptyToken() {
        return emptyToken;
    }
}
