/*
 * Runs a CREATE CATEGORY MEMBER statement, adding a category member either to the schema or to the
 * caller's session, as chosen by sessionScoped. doExecute sends the call to the global or the
 * session path. The global path needs the builder permission; when the member is calculated, it
 * borrows the calc-member helper to validate the formula and register the result. Both paths
 * return a "preparing" placeholder in prepare mode without creating anything. Otherwise they
 * report the change through onScriptStatementApplied and return a data set holding the new
 * member's unique name.
 */
package rallemex.iccube.olap.eval.catmember;

import rallemex.iccube.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.configuration.component.properties.OlapProperty;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.catmember.OlapCategoryMemberProperties;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchyScope;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.member.OlapAbstractCategoryMember;
import rallemex.iccube.olap.entity.member.OlapCalcCategoryMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.properties.cell.OlapCellProperties;
import rallemex.iccube.olap.entity.result.OlapResCreateCalcMemberBlankStatementDataSet;
import rallemex.iccube.olap.entity.result.OlapResCreateCategoryMemberBlankStatementDataSet;
import rallemex.iccube.olap.eval.calcmember.OlapCreateCalcMemberStatementInstrHelper;
import rallemex.iccube.olap.eval.create.OlapCreateStatementInstr;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.context.OlapCreateCalcMemberStatementExecutionContext;
import rallemex.iccube.olap.eval.select.context.OlapCreateCategoryMemberStatementExecutionContext;
import rallemex.iccube.olap.schema.OlapSchema;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapCreateCategoryMemberStatementInstr extends OlapCreateStatementInstr<OlapCreateCategoryMemberStatementExecutionContext> {
    /**
     * Source range of the member identifier; it is used only when building a calculated member in
     * global scope, where it is handed to the calc-member helper.
     */
    private final OlapInstrLocationRange idRange;
    /**
     * Chooses the path in doExecute: false creates the member in the schema, true creates it in
     * the session.
     */
    private final boolean sessionScoped;
    /**
     * Parsed identifier expression; it is read only by the calc-member helper on the calculated
     * global path.
     */
    private final MdxIdentifierExpression parseId;
    private final OlapEntityIdentifier id;
    /**
     * Passed unchanged to every member this statement creates.
     */
    private final boolean dynamicEvaluation;
    /**
     * Read only on the global path; the session path always goes through createCategoryMember,
     * whatever this holds.
     */
    private final boolean calculated;
    /**
     * Child instruction holding the member's formula; it is shared by the created member and, when
     * calculated, by the helper.
     */
    final private OlapInstr formula;
    private final OlapCategoryMemberProperties properties;

    public OlapCreateCategoryMemberStatementInstr(
            OlapInstrLocationRange idRange,
            OlapInstrLocationRange range,
            boolean sessionScoped,
            MdxIdentifierExpression parseId,
            OlapEntityIdentifier id,
            boolean dynamicEvaluation,
            boolean calculated,
            OlapInstr formula,
            OlapCategoryMemberProperties properties) {
        super(range);
        this.idRange = idRange;
        this.sessionScoped = sessionScoped;
        this.parseId = parseId;
        this.id = id;
        this.dynamicEvaluation = dynamicEvaluation;
        this.calculated = calculated;
        this.formula = formula;
        // The formula must not be null, since this call would throw NullPointerException; it links
        // the child back to this statement.
        this.formula.setParent(this);
        this.properties = properties;
    }

    @Override
    public String typeForError() {
        return "CREATE CATEGORY MEMBER";
    }

    @Override
    public void accept(OlapInstrVisitor v) {
        // A visitor that returns false for this node skips the formula subtree.
        if (v.visit(this)) {
            formula.accept(v);
        }
    }

    @Override
    public boolean requiresFacts() {
        return true;
    }

    @Override
    protected OlapCreateCategoryMemberStatementExecutionContext doSetupExecutionContext(
            OlapEngineRequestContext requestContext,
            @Nullable List<OlapProperty> properties,
            @Nullable OlapInstrExecListener instrExecutionListener,
            OlapSchema schema) {
        // The nullable per-request property list is layered over the engine's properties, and the
        // merged set goes into the new execution context.
        OlapProperties props = requestContext.getOlapEngineProperties().override(properties);
        return new OlapCreateCategoryMemberStatementExecutionContext(requestContext, props, instrExecutionListener,
                schema);
    }

    @Override
    protected OlapEntity doExecute(OlapCreateCategoryMemberStatementExecutionContext context) {
        if (!sessionScoped) {
            return executeForGlobalScope(context);
        } else {
            return executeForSessionScope(context);
        }
    }

    private OlapEntity executeForGlobalScope(OlapCreateCategoryMemberStatementExecutionContext context) {
        OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
        OlapSchema schema = context.getSchema();

        // The permission check comes before the prepare-mode check, so even a prepare run fails
        // without builder rights.
        if (!perms.isBuilderEnabled()) {
            throw new OlapEvaluationException(context, OlapErrorCode.NOT_AUTHORIZED, "app.builder");
        }

        // In prepare mode nothing is created and onScriptStatementApplied is not called.
        if (context.isPrepareExecutionMode()) {
            return new OlapResCreateCalcMemberBlankStatementDataSet(schema.getName(), "?", "preparing");
        }

        OlapAbstractCategoryMember categoryMember;

        if (!calculated) {
            categoryMember = createCategoryMember(context, OlapHierarchyScope.SCHEMA, id, dynamicEvaluation, formula, properties);
        } else {
            categoryMember = createCalcCategoryMemberForGlobalScope(context);
        }

        // true marks a schema-level change; the session path passes false.
        onScriptStatementApplied(context, schema, true);

        OlapNameContext nameContext = context.getNameContext();
        return new OlapResCreateCategoryMemberBlankStatementDataSet(
                schema.getName(),
                "?",
                categoryMember.getUniqueName(nameContext));
    }

    /**
     * Builds a calculated category member in schema scope. A separate calc-member context is made
     * from the same request, properties, listener and schema so the helper can resolve the
     * identifier and formula. The helper's createCalcMember(true) checks them, and its result is
     * used only to read the parent and the name. The member actually registered is the
     * OlapCalcCategoryMember built from those values.
     */
    private OlapAbstractCategoryMember createCalcCategoryMemberForGlobalScope(OlapCreateCategoryMemberStatementExecutionContext context) {
        OlapNameContext nameContext = context.getNameContext();
        OlapCreateCalcMemberStatementExecutionContext cmContext = new OlapCreateCalcMemberStatementExecutionContext(
                context.getRequestContext(),
                context.getRequestProperties(),
                context.getInstrExecListener(),
                context.getSchema());

        // Cell properties start empty here; the category properties are instead handed to the
        // OlapCalcCategoryMember below.
        OlapCreateCalcMemberStatementInstrHelper helper = new OlapCreateCalcMemberStatementInstrHelper(
                cmContext,
                nameContext,
                idRange,
                parseId,
                id,
                formula,
                new OlapCellProperties());

        // check validity
        OlapMember fakeCalcMember = helper.createCalcMember(true);

        OlapMember parent = fakeCalcMember.getParent();
        // The name is read with the default name context, not the request's nameContext.
        String name = fakeCalcMember.getName(OlapNameContext.DEFAULT_VALUES);

        OlapCalcCategoryMember categoryMember = new OlapCalcCategoryMember(
                context,
                this,
                OlapHierarchyScope.SCHEMA,
                id,
                dynamicEvaluation,
                formula,
                properties,
                parent,
                name);

        // Registration has to follow construction, and it registers the category member, not the
        // validation member.
        helper.registerCalcMember(categoryMember);

        return categoryMember;
    }

    private OlapEntity executeForSessionScope(OlapCreateCategoryMemberStatementExecutionContext context) {
        // A request without a session has nowhere to keep a session member, so it fails with
        // MDX_SESSION_MISMATCH before any other step.
        if (context.isSessionLess()) {
            throw new OlapEvaluationException(context,
                    OlapErrorCode.MDX_SESSION_MISMATCH,
                    "category-member");
        }

        if (context.isPrepareExecutionMode()) {
            return new OlapResCreateCalcMemberBlankStatementDataSet(context.getSchema().getName(), "?", "preparing");
        }

        // Session members use SESSION scope and ignore the calculated flag.
        OlapAbstractCategoryMember categoryMember = createCategoryMember(context, OlapHierarchyScope.SESSION, id, dynamicEvaluation, formula, properties);

        OlapSchema schema = context.getSchema();
        OlapNameContext nameContext = context.getNameContext();

        onScriptStatementApplied(context, schema, false);

        return new OlapResCreateCategoryMemberBlankStatementDataSet(
                schema.getName(),
                "?",
                categoryMember.getUniqueName(nameContext));
    }

    public OlapEntityIdentifier getId() {
        return id;
    }

    @Override
    public String toStringForDebugger() {
        return "CREATE CATEGORY MEMBER : " + id.asString();
    }
}
