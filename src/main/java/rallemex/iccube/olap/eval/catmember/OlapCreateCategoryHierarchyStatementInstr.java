/*
 * Runs the CREATE CATEGORY HIERARCHY statement. Setup layers the statement's property overrides
 * over the request's engine properties, and doExecute then takes the global or the session path
 * according to the parsed scope flag. In prepare mode both paths return a placeholder result
 * without resolving anything. Otherwise they resolve the dimension and the hierarchy name from the
 * identifier, register the hierarchy with the matching manager and report the applied script
 * statement. Only the global path checks the builder permission, and only the session path
 * requires a request bound to a session.
 */
package rallemex.iccube.olap.eval.catmember;

import rallemex.iccube.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.configuration.component.properties.OlapProperty;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.catmember.OlapCategoryHierarchyProperties;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.result.OlapResCreateCategoryHierarchyBlankStatementDataSet;
import rallemex.iccube.olap.eval.create.OlapCreateStatementInstr;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.context.OlapCreateCategoryHierarchyStatementExecutionContext;
import rallemex.iccube.olap.schema.OlapSchema;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Creates a new category hierarchy.
 *
 * <code>
 *   CREATE CATEGORY HIERARCHY hierarchy_unique_name ...
 * </code>
 */
public class OlapCreateCategoryHierarchyStatementInstr extends OlapCreateStatementInstr<OlapCreateCategoryHierarchyStatementExecutionContext> {

    private final OlapInstrLocationRange idRange;
    /**
     * False selects the manager held by the schema, true the session category member manager taken
     * from the execution context.
     */
    private final boolean sessionScoped;
    /**
     * Names both the target dimension and the new hierarchy; its text also appears in the result
     * and in the debugger output.
     */
    private final OlapEntityIdentifier id;
    /**
     * Supplies the description, folder name, level name pattern and default member name of the
     * created hierarchy.
     */
    private final OlapCategoryHierarchyProperties properties;

    public OlapCreateCategoryHierarchyStatementInstr(OlapInstrLocationRange idRange, OlapInstrLocationRange range, boolean sessionScoped, OlapEntityIdentifier id,
            OlapCategoryHierarchyProperties properties) {
        super(range);
        this.idRange = idRange;
        this.sessionScoped = sessionScoped;
        this.id = id;
        this.properties = properties;
    }

    @Override
    public String typeForError() {
        return "CREATE CATEGORY HIERARCHY";
    }

    @Override
    public void accept(OlapInstrVisitor v) {
        // The visitor's answer is ignored because this statement visits no nested instructions.
        if (v.visit(this)) {
            // nothing to do;
        }
    }

    @Override
    protected OlapCreateCategoryHierarchyStatementExecutionContext doSetupExecutionContext(OlapEngineRequestContext requestContext,
            @Nullable List<OlapProperty> properties, @Nullable OlapInstrExecListener instrExecutionListener, OlapSchema schema) {
        // The statement's properties may be null; they are passed to override on the request's
        // engine properties.
        OlapProperties props = requestContext.getOlapEngineProperties().override(properties);

        return new OlapCreateCategoryHierarchyStatementExecutionContext(requestContext, props, instrExecutionListener, schema);
    }

    @Override
    protected OlapEntity doExecute(OlapCreateCategoryHierarchyStatementExecutionContext context) {
        if (!this.sessionScoped) {
            return executeForGlobalScope(context);
        } else {
            return executeForSessionScope(context);
        }
    }

    private OlapEntity executeForGlobalScope(OlapCreateCategoryHierarchyStatementExecutionContext context) {
        // The permission is checked before the prepare-mode shortcut, so even preparing requires
        // the builder permission.
        OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
        OlapSchema schema = context.getSchema();
        if (!perms.isBuilderEnabled()) {
            throw new OlapEvaluationException(context, OlapErrorCode.NOT_AUTHORIZED, "app.builder");
        }
        if (context.isPrepareExecutionMode()) {
            // in prepare mode the hierarchy is not created; a placeholder result is returned
            return new OlapResCreateCategoryHierarchyBlankStatementDataSet(schema.getName(), "?", "preparing");
        }
        // Resolving the dimension and the name happens only outside prepare mode, so an invalid
        // identifier is reported only on real execution.
        OlapDimension schemaDimension = lookupCategoryDimension(context, this.id);
        String hierarchyName = getCategoryHierarchyName(context, this.id);
        // the schema category member manager rejects a hierarchy name already in use
        OlapSchemaCategoryMemberManager manager = schema.getCategoryMemberManager();
        manager.createCategoryMemberHierarchy(context, context.getNameContext(), schemaDimension, hierarchyName, this.properties);
        // By this point the hierarchy is registered, since a duplicate name throws before this
        // call; the global path passes true here.
        onScriptStatementApplied(context, schema, true);
        // The result carries the schema name, a fixed question mark and the identifier text.
        return new OlapResCreateCategoryHierarchyBlankStatementDataSet(schema.getName(), "?", this.id.asString());
    }

    private OlapEntity executeForSessionScope(OlapCreateCategoryHierarchyStatementExecutionContext context) {
        // This check comes before prepare mode is tested, so a sessionless request is refused even
        // when only preparing.
        if (context.isSessionLess()) {
            throw new OlapEvaluationException(context, OlapErrorCode.MDX_SESSION_MISMATCH, "category-hierarchy");
        }
        // Unlike the global path, no builder permission is checked here.
        OlapSchema schema = context.getSchema();
        if (context.isPrepareExecutionMode()) {
            // in prepare mode the hierarchy is not created; a placeholder result is returned
            return new OlapResCreateCategoryHierarchyBlankStatementDataSet(schema.getName(), "?", "preparing");
        }
        OlapDimension schemaDimension = lookupCategoryDimension(context, this.id);
        String hierarchyName = getCategoryHierarchyName(context, this.id);
        // the session category member manager rejects a hierarchy name already in use
        OlapSessionCategoryMemberManager manager = context.getSessionCategoryMemberManager();
        manager.createCategoryMemberHierarchy(context, context.getNameContext(), schemaDimension, hierarchyName, this.properties);
        // The session path passes false to the same notification.
        onScriptStatementApplied(context, schema, false);
        return new OlapResCreateCategoryHierarchyBlankStatementDataSet(schema.getName(), "?", this.id.asString());
    }

    public OlapEntityIdentifier getId() {
        return this.id;
    }

    @Override
    public String toStringForDebugger() {
        return "CREATE CATEGORY HIERARCHY : " + this.id.asString();
    }
}
