/*
 * Runs a DROP CALCULATED MEMBER statement over a list of member identifiers. Depending on the
 * scope flag fixed at construction, it removes them either from the shared cube and schema
 * calculated-member managers or from the calling context's session calculated members. Both scope
 * paths resolve each identifier the same way, as an explicit cube, a schema-level member, or the
 * only cube of the schema. They join the processed identifiers with commas into the blank result
 * data set. The first identifier that cannot be resolved ends the loop through
 * onInstrExecutionError, after earlier identifiers in the list have already been handled.
 */
package rallemex.iccube.olap.eval.calcmember;

import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.configuration.component.properties.OlapProperty;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.cmember.OlapCubeCalculatedMemberManager;
import rallemex.iccube.olap.entity.cmember.OlapSchemaCalculatedMemberManager;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.permissions.IOlapCubePermission;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.entity.result.OlapResDropCalcMemberBlankStatementDataSet;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.OlapScriptCommandStatementInstr;
import rallemex.iccube.olap.eval.select.context.OlapDropCalcMemberStatementExecutionContext;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.util.OlapCaseInsensitiveName;
import rallemex.iccube.request.task.IcCubeSchemaAccessLockMode;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapDropCalcMemberStatementInstr extends OlapScriptCommandStatementInstr<OlapDropCalcMemberStatementExecutionContext> {
    /**
     * True sends every drop to the session calculated members and also skips
     * assertAuthorizationForDropStatement, which only the global path calls.
     */
    private final boolean sessionScoped;
    /**
     * Each identifier may start with a cube name, with Measures, or with another name, and that
     * first part decides which manager the drop goes to.
     */
    private final List<OlapEntityIdentifier> ids;

    public OlapDropCalcMemberStatementInstr(OlapInstrLocationRange range, boolean sessionScoped, List<OlapEntityIdentifier> ids) {
        super(range);
        this.sessionScoped = sessionScoped;
        this.ids = ids;
    }

    @Override
    public IcCubeSchemaAccessLockMode getSchemaAccessLockMode() {
        // A write lock is requested for both scopes, since both paths remove members.
        return IcCubeSchemaAccessLockMode.WRITE;
    }

    @Override
    public String typeForError() {
        return "DROP CALCULATED MEMBER";
    }

    @Override
    public void accept(OlapInstrVisitor v) {
        v.visit(this);
    }

    @Override
    protected OlapDropCalcMemberStatementExecutionContext doSetupExecutionContext(OlapEngineRequestContext requestContext, @Nullable List<OlapProperty> properties, @Nullable OlapInstrExecListener instrExecutionListener, OlapSchema schema) {
        // Engine properties with the statement's own properties applied over them; these go into
        // the context that doExecute receives.
        OlapProperties props = requestContext.getOlapEngineProperties().override(properties);
        return new OlapDropCalcMemberStatementExecutionContext(requestContext, props, instrExecutionListener, schema);
    }

    @Override
    protected OlapEntity doExecute(OlapDropCalcMemberStatementExecutionContext context) {
        if (! this.sessionScoped) {
            return executeForGlobalScope(context);
        }

        return executeForSessionScope(context);
    }

    private OlapEntity executeForGlobalScope(OlapDropCalcMemberStatementExecutionContext context) {
        // Authorization is checked before the prepare-mode test, so even a prepare-only run of a
        // global drop needs drop rights.
        assertAuthorizationForDropStatement(context);

        OlapSchema schema = context.getSchema();
        // In prepare mode nothing is removed, and a placeholder result naming the schema is
        // returned instead.
        if (context.isPrepareExecutionMode()) {
            return new OlapResDropCalcMemberBlankStatementDataSet(schema.getName(), "?", "preparing");
        }

        StringBuilder sb = new StringBuilder();
        for (OlapEntityIdentifier id : this.ids) {
            if (sb.length() > 0) {
                sb.append(",");
            }

            sb.append(id.asString());

            // The first part is tried as a cube name. For example, [Sales].[Measures].[Margin]
            // finds cube Sales, and [Measures].[Margin] is then dropped from it.
            OlapEntityIdentifier cubePart = id.subIdentifier(0, 1);
            OlapNameContext nameContext = context.getNameContext();
            OlapCube cube = context.lookupCube(nameContext, cubePart.getFirstPartAsName());
            if (cube != null) {
                // A bare cube name such as [Sales] names no member, so the statement fails here.
                if(id.getPartCount() == 1) {
                    return onInstrExecutionError(context, OlapErrorCode.CALC_MEASURE_MISSING_NAME, id.asString());
                }

                dropCubeCalcMember(context, cube, id.subIdentifier(1));
                continue;
            }

            // This branch handles an identifier with at least two parts whose first part is
            // neither a cube nor Measures, such as [Time].[Last Year]. It goes whole to the
            // schema-level manager.
            if(! OlapCaseInsensitiveName.equals(id.getFirstPartAsName(), "Measures") && id.getPartCount() != 1) {
                dropSchemaCalcMember(context, schema, id);
                continue;
            }

            // What remains starts with Measures or has a single part. Such a cube-relative name
            // can only be placed when the schema holds exactly one cube; with several cubes it is
            // reported as missing its cube.
            if (schema.getCubeCount() == 1) {
                dropCubeCalcMember(context, schema.getFirstCube(), id);
                continue;
            }

            return onInstrExecutionError(context, OlapErrorCode.CALC_MEASURE_MISSING_CUBE, id.asString());
        }

        // This runs once, after every identifier is processed. It passes true here and false in
        // the session path.
        onScriptStatementApplied(context, schema, true);
        return new OlapResDropCalcMemberBlankStatementDataSet(schema.getName(), "?", sb.toString());
    }

    /**
     * The cube's manager looks up the member by the cube-relative identifier and deletes it. The
     * schema permissions are narrowed to this cube's permissions for the delete.
     */
    private void dropCubeCalcMember(OlapDropCalcMemberStatementExecutionContext context, OlapCube cube, OlapEntityIdentifier id) {
        OlapNameContext nameContext = context.getNameContext();
        OlapCubeCalculatedMemberManager calcMemberManager = cube.getCalcMemberManager();
        OlapMember member = calcMemberManager.lookupCalculatedMember(nameContext, id);
        IOlapSchemaPermission perms = context.getSchemaPermissions();
        IOlapCubePermission cubePerms = perms.getCubePermissions(cube);
        calcMemberManager.delete(context.getErrorLocation(), cubePerms, member);
    }

    /**
     * A schema-level member is resolved and deleted through the schema's own manager, using the
     * schema-wide permissions directly.
     */
    private void dropSchemaCalcMember(OlapDropCalcMemberStatementExecutionContext context, OlapSchema schema, OlapEntityIdentifier id) {
        OlapNameContext nameContext = context.getNameContext();
        OlapSchemaCalculatedMemberManager calcMemberManager = schema.getCalcMemberManager();
        OlapMember member = calcMemberManager.lookupCalculatedMember(nameContext, id);
        calcMemberManager.delete(context.getErrorLocation(), context.getSchemaPermissions(), member);
    }

    /**
     * This path uses the same resolution order as executeForGlobalScope but has no authorization
     * check. Each drop goes to context.removeSessionCalcMember instead of a manager.
     */
    private OlapEntity executeForSessionScope(OlapDropCalcMemberStatementExecutionContext context) {
        OlapSchema schema = context.getSchema();
        if (context.isPrepareExecutionMode()) {
            return new OlapResDropCalcMemberBlankStatementDataSet(schema.getName(), "?", "preparing");
        }

        StringBuilder sb = new StringBuilder();
        for (OlapEntityIdentifier id : this.ids) {
            if (sb.length() > 0) {
                sb.append(",");
            }

            sb.append(id.asString());

            OlapEntityIdentifier cubePart = id.subIdentifier(0, 1);
            OlapNameContext nameContext = context.getNameContext();
            OlapCube cube = context.lookupCube(nameContext, cubePart.getFirstPartAsName());
            if (cube != null) {
                if(id.getPartCount() == 1) {
                    return onInstrExecutionError(context, OlapErrorCode.CALC_MEASURE_MISSING_NAME, id.asString());
                }

                dropSessionCubeCalcMember(context, cube, id.subIdentifier(1));
                continue;
            }

            if(! OlapCaseInsensitiveName.equals(id.getFirstPartAsName(), "Measures") && id.getPartCount() != 1) {
                dropSessionSchemaCalcMember(context, schema, id);
                continue;
            }

            if (schema.getCubeCount() == 1) {
                dropSessionCubeCalcMember(context, schema.getFirstCube(), id);
                continue;
            }

            return onInstrExecutionError(context, OlapErrorCode.CALC_MEASURE_MISSING_CUBE, id.asString());
        }

        onScriptStatementApplied(context, schema, false);
        return new OlapResDropCalcMemberBlankStatementDataSet(schema.getName(), "?", sb.toString());
    }

    private void dropSessionCubeCalcMember(OlapDropCalcMemberStatementExecutionContext context, OlapCube cube, OlapEntityIdentifier id) {
        // The resolved cube is passed along with the cube-relative identifier.
        context.removeSessionCalcMember(context.getNameContext(), id, cube);
    }

    private void dropSessionSchemaCalcMember(OlapDropCalcMemberStatementExecutionContext context, OlapSchema schema, OlapEntityIdentifier id) {
        // Passing null for the cube is the only difference from dropSessionCubeCalcMember; the
        // identifier is passed whole.
        context.removeSessionCalcMember(context.getNameContext(), id, null);
    }

    @Override
    public String toStringForDebugger() {
        return "DROP CALCULATED MEMBER : " + this.ids.toString();
    }
}
