/*
 * Schema context narrowed to a cube and a named measure group. The empty token stays null, and the
 * inherited notAuthorized yields a schema context with no schema, dropping the cube and the group
 * name.
 */
package rallemex.iccube.olap.goodies.codecompletion;

import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.schema.OlapSchema;

public class OlapCodeCompletionMeasureGroupContextInfo extends OlapCodeCompletionSchemaContextInfo {

    private final OlapCube cube;
    private final String measureGroupName;

    public OlapCodeCompletionMeasureGroupContextInfo(OlapEngineRequestContext context, OlapSchema schema, OlapCube cube, String measureGroupName) {
        super(context, schema);
        this.cube = cube;
        this.measureGroupName = measureGroupName;
    }

    @Override
    public OlapCube getCube() {
        return cube;
    }

    @Override
    public String getMeasureGroupName() {
        return measureGroupName;
    }
}
