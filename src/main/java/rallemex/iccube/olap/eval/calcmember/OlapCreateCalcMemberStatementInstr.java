/*
 * Executes an MDX CREATE CALCULATED MEMBER statement, either globally (into a cube or the schema)
 * or into the caller's session. doExecute picks the path from sessionScoped, and each path first
 * runs its own guard: builder permission for global scope, an existing session for session scope.
 * In prepare mode a path returns a "preparing" result; otherwise it hands the identifier, formula
 * and cell properties to OlapCreateCalcMemberStatementInstrHelper, which must build the member
 * before registering it. The returned data set carries the schema name and the new member's unique
 * name.
 */
package rallemex.iccube.olap.eval.calcmember;

import rallemex.iccube.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.configuration.component.properties.OlapProperty;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.properties.cell.OlapCellProperties;
import rallemex.iccube.olap.entity.result.OlapResCreateCalcMemberBlankStatementDataSet;
import rallemex.iccube.olap.eval.create.OlapCreateStatementInstr;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.context.OlapCreateCalcMemberStatementExecutionContext;
import rallemex.iccube.olap.schema.OlapSchema;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapCreateCalcMemberStatementInstr extends OlapCreateStatementInstr<OlapCreateCalcMemberStatementExecutionContext> {

    private final OlapInstrLocationRange idRange;
    private final MdxIdentifierExpression parsedId;
    private final OlapEntityIdentifier id;
    private final boolean sessionScoped;
    private final OlapInstr formula;
    private final OlapCellProperties properties;

    public OlapCreateCalcMemberStatementInstr(OlapInstrLocationRange idRange, OlapInstrLocationRange range, MdxIdentifierExpression parsedId, OlapEntityIdentifier id,
                                              boolean sessionScoped, OlapInstr formula, OlapCellProperties properties) {
        super(range);
        this.idRange = idRange;
        this.parsedId = parsedId;
        this.id = id;
        this.sessionScoped = sessionScoped;
        this.formula = formula;
        // Links the formula back to this statement as its parent, so this node owns the formula
        // subtree; a null formula fails here with a NullPointerException.
        this.formula.setParent(this);
        this.properties = properties;
    }

    @Override
    public String typeForError() {
        return "CREATE CALCULATED MEMBER";
    }

    @Override
    public void accept(OlapInstrVisitor v) {
        // The formula subtree is visited only when the visitor returns true for this node, so a
        // visitor can prune it by returning false.
        if (v.visit(this)) {
            formula.accept(v);
        }
    }

    @Override
    protected OlapCreateCalcMemberStatementExecutionContext doSetupExecutionContext(OlapEngineRequestContext requestContext, @Nullable List<OlapProperty> properties,
                                                                                    @Nullable OlapInstrExecListener instrExecutionListener, OlapSchema schema) {
        // Request-level properties, which may be null, are overlaid on the engine properties, and
        // the merged set goes into the execution context.
        OlapProperties props = requestContext.getOlapEngineProperties().override(properties);
        return new OlapCreateCalcMemberStatementExecutionContext(requestContext, props, instrExecutionListener, schema);
    }

    @Override
    protected OlapEntity doExecute(OlapCreateCalcMemberStatementExecutionContext context) {
        // sessionScoped false selects the global path and true the session path; nothing else is
        // shared between the two beyond the helper.
        if (!sessionScoped) {
            return executeForGlobalScope(context);
        }
        return executeForSessionScope(context);
    }

    private OlapEntity executeForGlobalScope(OlapCreateCalcMemberStatementExecutionContext context) {
        OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
        // This check comes before the prepare-mode test, so a caller without builder rights fails
        // even when only preparing the statement.
        if (!perms.isBuilderEnabled()) {
            throw new OlapEvaluationException(context, OlapErrorCode.NOT_AUTHORIZED, "app.builder");
        }

        OlapSchema schema = context.getSchema();
        // In prepare mode nothing is built or registered, and "preparing" appears where the
        // member's unique name would otherwise be.
        if (context.isPrepareExecutionMode()) {
            return new OlapResCreateCalcMemberBlankStatementDataSet(schema.getName(), "?", "preparing");
        }

        OlapNameContext nameContext = context.getNameContext();
        OlapCreateCalcMemberStatementInstrHelper helper;
        OlapMember calcMember;

        helper = new OlapCreateCalcMemberStatementInstrHelper(context, nameContext, idRange, parsedId, id, formula, properties);
        // true marks the evaluation context as global. The helper also stores the resolved cube,
        // which registerCalcMember reads, so these two calls must stay in this order on the same
        // helper.
        calcMember = helper.createCalcMember(true);
        helper.registerCalcMember(calcMember);

        // Reports the applied statement with the flag true for global scope; the session path
        // passes false.
        onScriptStatementApplied(context, schema, true);

        return new OlapResCreateCalcMemberBlankStatementDataSet(schema.getName(), "?", calcMember.getUniqueName(nameContext));
    }

    private OlapEntity executeForSessionScope(OlapCreateCalcMemberStatementExecutionContext context) {
        // A session-scoped member needs a session to hold it, so a sessionless request fails with
        // MDX_SESSION_MISMATCH before the prepare-mode test.
        if (context.isSessionLess()) {
            throw new OlapEvaluationException(context, OlapErrorCode.MDX_SESSION_MISMATCH, "calculated-member");
        }

        OlapSchema schema = context.getSchema();
        if (context.isPrepareExecutionMode()) {
            return new OlapResCreateCalcMemberBlankStatementDataSet(schema.getName(), "?", "preparing");
        }

        OlapNameContext nameContext = context.getNameContext();
        OlapCreateCalcMemberStatementInstrHelper helper;
        OlapMember calcMember;

        helper = new OlapCreateCalcMemberStatementInstrHelper(context, nameContext, idRange, parsedId, id, formula, properties);
        calcMember = helper.createCalcMember(false);
        // Registers through the execution context instead of the cube or schema calculated-member
        // managers used by the global path.
        helper.registerSessionCalcMember(context, calcMember);

        onScriptStatementApplied(context, schema, false);

        return new OlapResCreateCalcMemberBlankStatementDataSet(schema.getName(), "?", calcMember.getUniqueName(nameContext));
    }

    public OlapEntityIdentifier getId() {
        return id;
    }

    @Override
    public String toStringForDebugger() {
        // Gives, for example, "CREATE CALCULATED MEMBER : " followed by the identifier's string
        // form.
        return "CREATE CALCULATED MEMBER : " + id.asString();
    }

}
