/*
 * Parses and resolves an MDX value expression for the permission builders without evaluating it.
 * Each call runs in a short-lived engine request context, which is created from the validation
 * context and torn down before the call returns.
 */
package rallemex.iccube.authorizationx.permissions.common;

import rallemex.common.mdx.scanner.exception.CdMdxScannerException;
import rallemex.iccube.authorization.validation.common.OlapRoleDefinitionApplyValidationContext;
import rallemex.iccube.mdx.parser.exception.MdxParserException;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.mdx.OlapEngineMdxHelper;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.schema.OlapSchema;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public class OlapRolePermissionsBuilderHelper {
    // =================================================================================================================
    // STATIC

    public static OlapEntity executeMdxExpressionWithNoEval(
            OlapRoleDefinitionApplyValidationContext validationContext,
            OlapSchema schema,
            @Nullable OlapCube cube,
            String mdx) throws CdMdxScannerException, MdxParserException {
        // A new request context is created on every call; its session is destroyed in the finally
        // block, so nothing from this call stays open whether parsing succeeds or throws a scanner
        // or parser exception.
        OlapEngineRequestContext requestContext = validationContext.createdOlapEngineContext__();
        try {
            OlapEngineMdxHelper helper = OlapEngineMdxHelper.create(requestContext);
            OlapNameContext nameContext = validationContext.getNameContext();
            // A null cube passes a null cube name, so the expression is resolved at schema level.
            // Cube names are taken from the validation context's name context, and a fresh random
            // UUID string is passed as the last argument on every call.
            return helper.executeMdxValueExpressionWithNoEval(
                    schema,
                    cube == null ? null : cube.getName(nameContext),
                    mdx,
                    UUID.randomUUID().toString());
        }
        finally {
            requestContext.getSessionContext()
                    .onSessionDestroyed();
        }
    }

}
