/*
 * Runs an optional pass over a loaded schema's members. execute fetches the schema with
 * full-control permissions in READ lock mode and runs the pass only when the schema reports it is
 * required. It logs runtime errors as warnings instead of propagating them and, with info enabled,
 * always logs the elapsed time.
 */
package rallemex.iccube.olap.component.command.builtin;

import rallemex.common.utils.CdTimeUtils;
import rallemex.iccube.authorizationx.permissions.schemas.OlapRoleSchemasFullControlPermissions;
import rallemex.iccube.olap.component.OlapEngineComponent;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.entity.permissions.IOlapSchemasPermission;
import rallemex.iccube.olap.index.bitmap.OlapBitmap;
import rallemex.iccube.olap.index.bitmap.OlapOneBitmap;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.request.task.IcCubeSchemaAccessLockMode;

import org.apache.log4j.Logger;

public class OlapLoadSchemaMembersPostProcessingHelper {

    public void execute(OlapEngineRequestContext engineRequestContext, String schemaName) {
        Logger logger = engineRequestContext.getLoggers().builder();
        long start = System.currentTimeMillis();
        try {
            if (logger.isInfoEnabled())
                logger.info("[schema] schema [" + schemaName + "] members post-processing started");

            OlapEngineComponent olapEngine = engineRequestContext.getOlapEngineComponent();
            IOlapSchemasPermission permissions = new OlapRoleSchemasFullControlPermissions();
            OlapSchema schema = olapEngine.getAuthorizedSchema(engineRequestContext, permissions, IcCubeSchemaAccessLockMode.READ, schemaName);
            if (schema != null) {
                if (schema.requiresLoadSchemaMembersPostProcessing())
                    postProcessMembers(logger, schema);
                else if (logger.isInfoEnabled())
                    logger.info("[schema] schema [" + schemaName + "] members post-processing not performed : not required");
            } else if (logger.isInfoEnabled()) {
                logger.info("[schema] schema [" + schemaName + "] members post-processing not performed : missing schema");
            }
        } catch (RuntimeException ex) {
            logger.warn("[schema] schema [" + schemaName + "] : members post-processing unexpected post-processing error", ex);
        } finally {
            if (logger.isInfoEnabled())
                logger.info("[schema] schema [" + schemaName + "] members post-processing done [" + CdTimeUtils.formatMillisEx(start) + "]");
        }
    }

    private void postProcessMembers(Logger logger, OlapSchema schema) {
        try {
            schema.getDimensions().forEach(dimension -> {
                dimension.getHierarchies().forEach(hierarchy -> {
                    // Base and category hierarchies are skipped; every member of each other level,
                    // except the all member, is visited.
                    if (!(hierarchy.isBase() || hierarchy.isCategory())) {
                        hierarchy.getLevels().forEach(level -> {
                            level.forEachMemberWithoutAll(member -> {
                                OlapBitmap memberBitmap = member.getBaseMemberBitmap();
                                // Calling cardinality forces it to be computed for each member
                                // bitmap; null bitmaps and the shared one-bitmap instance are left
                                // alone.
                                if (memberBitmap != null && memberBitmap != OlapOneBitmap.INSTANCE)
                                    memberBitmap.cardinality();
                            });
                        });
                    }
                });
            });
        } catch (RuntimeException ex) {
            logger.error("[schema] schema [" + schema.getName() + "] post-processing unexpected error", ex);
            // Rethrown after logging, so execute's catch logs it again as a warning; the finally
            // still marks post-processing done.
            throw ex;
        } finally {
            schema.onLoadSchemaMembersPostProcessingDone();
        }
    }
}
