/*
 * Evaluates a schema alert's MDX statement against one cube and requires a boolean result, and
 * picks the cube an alert runs against. resolveAlertCube returns an OlapCube of the kind eval
 * takes, and both read the same request context. Every failure is raised as an
 * OlapEvaluationException that carries the schema and alert names.
 */
package rallemex.iccube.olap.eval.alert;

import rallemex.common.mdx.scanner.exception.CdMdxScannerException;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.exception.OlapErrorLocation;
import rallemex.iccube.mdx.parser.exception.MdxParserException;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.mdx.OlapEngineMdxHelper;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.component.naming.OlapRequestNamesContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.entity.scalar.OlapBooleanEntity;
import rallemex.iccube.olap.eval.evaluator.OlapMdxExecutionPermit;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.OlapAlert;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.util.OlapCaseInsensitiveName;

import java.util.List;

public abstract class OlapAlertEvalHelper
{
    public static boolean eval(OlapEngineRequestContext requestContext, OlapMdxExecutionPermit permit, OlapSchema schema, OlapCube cube, OlapAlert alert)
    {
        try
        {
            OlapEngineMdxHelper helper = OlapEngineMdxHelper.create(requestContext);
            // The cube name is read in the DEFAULT_VALUES naming context, while resolveAlertCube
            // matches names in the request's own name context.
            OlapEntity res = helper.executeMdxValueExpression(permit, schema, cube.getName(OlapNameContext.DEFAULT_VALUES), alert.createStatement(),
                    "?");
            // The pattern variable binds the boolean entity. Any other result type raises
            // ALERT_TYPE_MISMATCH, and the message reports the result's friendly type name.
            if (!(res instanceof OlapBooleanEntity alerted))
            {
                throw new OlapEvaluationException((OlapErrorLocation) null, OlapErrorCode.ALERT_TYPE_MISMATCH, schema.getName(), alert.getName(),
                        res.getFriendlyTypeName());
            }
            return alerted.value();
        }
        catch (CdMdxScannerException | MdxParserException e)
        {
            // Only scanner and parser failures are caught. They are logged with the full exception
            // on the scheduler logger, then rethrown as ALERT_EVAL_ERROR with just the message.
            // Any other exception passes through unchanged.
            OlapLoggers.SCHEDULER.error("[SCHEDULER-ALERTS] [schema:" + schema.getName() + "] [alert:" + alert.getName() + "] eval. error", e);
            throw new OlapEvaluationException((OlapErrorLocation) null, OlapErrorCode.ALERT_EVAL_ERROR, schema.getName(), alert.getName(),
                    e.getMessage());
        }
    }

    public static OlapCube resolveAlertCube(OlapEngineRequestContext requestContext, OlapSchema schema, OlapAlert alert)
    {
        // Only cubes visible under the request's permissions for this schema are considered, so a
        // cube the user cannot see is reported as missing.
        IOlapSchemaPermission perms = requestContext.getSchemaPermissions(schema);
        List<OlapCube> cubes = schema.getCubes(perms);
        String alertCubeName = alert.getCubeName();
        if (CdStringUtils.isNotNullAndNotBlank(alertCubeName))
        {
            OlapRequestNamesContext nameContext = requestContext.getNameContext();
            for (OlapCube cube : cubes)
            {
                // The match ignores case and uses the request name context. For example, an alert
                // cube name of "sales" matches a cube named "Sales".
                if (OlapCaseInsensitiveName.equals(cube.getName(nameContext), alertCubeName))
                {
                    return cube;
                }
            }
            // A cube name was given but no visible cube matched it.
            throw new OlapEvaluationException((OlapErrorLocation) null, OlapErrorCode.ALERT_MISSING_CUBE, schema.getName(), alert.getName(),
                    alert.getCubeName());
        }
        else if (cubes.size() == 1)
        {
            // When the alert names no cube, the single visible cube is used.
            return cubes.get(0);
        }
        else
        {
            // Zero or several visible cubes and no name given: the error lists the visible cube
            // names joined by commas. Cubes Sales and Stock give "Sales,Stock", and no cubes give
            // an empty list.
            StringBuilder cubeNames = new StringBuilder();
            for (int ii = 0; ii < cubes.size(); ii++)
            {
                if (ii > 0)
                {
                    cubeNames.append(",");
                }
                cubeNames.append(cubes.get(ii).getNameX());
            }
            throw new OlapEvaluationException((OlapErrorLocation) null, OlapErrorCode.ALERT_CUBE_UNSPECIFIED, schema.getName(), alert.getName(),
                    cubeNames.toString());
        }
    }
}
