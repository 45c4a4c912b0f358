/*
 * Abstract base for statements that change a schema through script commands, and so need no facts.
 * It offers subclasses two steps. The first is a builder-permission check before drop statements.
 * The second is a hook to call after a statement is applied. Unless the request has switched that
 * hook off, it extracts the statement's MDX once. For global scope, it backs up the MDX if the
 * schema is backing up, then it notifies the engine component. Failing to extract the MDX never
 * aborts the hook. It is logged, and the hook carries on with null MDX.
 */
package rallemex.iccube.olap.eval.select;

import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.iccube.cluster.master.backup.save.M_BackupManager;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.component.OlapEngineComponent;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.instr.OlapInstrExecutionContext;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.script.OlapScriptInformation;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.OlapSchema;

public abstract class OlapScriptCommandStatementInstr<CTXT extends OlapInstrExecutionContext>
        extends OlapStatementInstr<CTXT> {

    public OlapScriptCommandStatementInstr(OlapInstrLocationRange range) {
        super(range);
    }

    /**
     * Throws NOT_AUTHORIZED, naming the "app.builder" permission, when the role lacks builder
     * rights. Call it before dropping anything.
     */
    protected void assertAuthorizationForDropStatement(OlapMdxStatementExecutionContext context) {
        OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
        if (!perms.isBuilderEnabled()) {
            throw new OlapEvaluationException(
                    context,
                    OlapErrorCode.NOT_AUTHORIZED,
                    "app.builder");
        }
    }

    protected void onScriptStatementApplied(OlapMdxStatementExecutionContext context, OlapSchema schema,
            boolean globalScope) {
        OlapEngineRequestContext requestContext = context.getRequestContext();
        // Returns early, skipping both the backup and the engine notification.
        if (requestContext.isScriptStatementAppliedDeactivated()) {
            return;
        }

        // Extracted once and reused by both the backup and the notification, so getMdx runs at
        // most once here.
        OlapScriptInformation information = asScriptInformation();

        // Only global-scope statements are backed up. Engine notification happens for both scopes.
        if (globalScope) {
            backupScript(context, schema, information);
        }

        OlapEngineComponent engine = requestContext.getOlapEngineComponent();
        engine.scriptStatementApplied(requestContext, schema, information);
    }

    private void backupScript(OlapMdxStatementExecutionContext context, OlapSchema schema,
            OlapScriptInformation information) {
        // A no-op unless the schema is currently backing up. The backup manager is obtained, and
        // created if needed, before the script is checked.
        if (schema.isBackuping()) {
            OlapEngineRequestContext requestContext = context.getRequestContext();
            M_BackupManager backupManager = requestContext.getOrCreateBackupManager();
            String script = information.getMdx();
            // A null script means asScriptInformation failed to extract it and has already logged
            // that. It is logged as a backup error and skipped.
            if (script == null) {
                OlapLoggers.BACKUP.error(
                        "[backup] execute script error - could not extract the MDX statement - backup ignored");
                return;
            }
            // Whitespace-only MDX is also skipped, with a warning rather than an error.
            if (CdStringUtils.isNullOrBlank(script)) {
                OlapLoggers.BACKUP.warn("[backup] execute script - empty MDX statement - backup ignored");
                return;
            }
            backupManager.backupScript(
                    schema,
                    script);
        }
    }

    protected OlapScriptInformation asScriptInformation() {
        // A RuntimeException from getMdx is caught and logged. The information is returned with
        // null MDX, so the hook can still notify the engine.
        try {
            String mdx = getMdx();
            return new OlapScriptInformation(mdx);
        } catch (RuntimeException ex) {
            OlapLoggers.BUILDER.error("[scripts] could not extract the MDX statement", ex);
            return new OlapScriptInformation(null);
        }
    }

    @Override
    public boolean requiresFacts() {
        // Script commands run without loading facts.
        return false;
    }
}
