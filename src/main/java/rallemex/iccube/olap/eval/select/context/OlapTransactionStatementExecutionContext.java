/*
 * Statement execution context for transactions. It passes null as the third argument of the parent
 * constructor and names its usage "transaction". It adds a check of whether the context's schema
 * permissions grant read-write access on a given cube.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.permissions.IOlapCubePermission;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.schema.OlapSchema;

import org.jetbrains.annotations.Nullable;

@CdThreadSupport(CdThreadSupportLevel.CONDITIONALLY_THREAD_SAFE)
public class OlapTransactionStatementExecutionContext extends OlapMdxStatementExecutionContext {
    public OlapTransactionStatementExecutionContext(OlapEngineRequestContext requestContext, OlapProperties requestProperties,
                                         @Nullable OlapInstrExecListener instrExecListener, OlapSchema schema) {
        super(requestContext, requestProperties, null, instrExecListener, schema);
    }

    @Override
    public String getUsage() {
        return "transaction";
    }

    /**
     * Looks up the cube's permission through this context's schema permissions, and returns
     * whatever isReadWrite reports for that cube.
     */
    public boolean isCubeReadWrite(OlapCube cube) {
        IOlapSchemaPermission perms = getSchemaPermissions();
        IOlapCubePermission cubePerms = perms.getCubePermissions(cube);

        return cubePerms.isReadWrite();
    }
}
