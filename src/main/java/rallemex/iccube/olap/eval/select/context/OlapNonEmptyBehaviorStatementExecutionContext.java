/*
 * Statement context used to set up non-empty behavior for one cube; it differs from its parent
 * only in its usage label.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.schema.OlapSchema;

@CdThreadSupport(value = CdThreadSupportLevel.CONDITIONALLY_THREAD_SAFE)
public class OlapNonEmptyBehaviorStatementExecutionContext extends OlapMdxStatementWithCubeSelectExecutionContext {
    public OlapNonEmptyBehaviorStatementExecutionContext(OlapEngineRequestContext requestContext,
                                                         OlapProperties requestProperties,
                                                         OlapSchema schema,
                                                         OlapCube cube) {
        // Passes no annotations, no listener and withEval false. Through the public parent
        // constructor, the calc-member manager is built on the cube's own manager and no filter
        // info is passed.
        super(requestContext, requestProperties, null, null, schema, cube, false);
    }

    @Override
    public String getUsage() {
        return "non empty behavior setup";
    }
}
