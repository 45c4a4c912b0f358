/*
 * Runs a DROP MEASURE statement, removing user measures from cubes' calculated-member managers.
 * After the authorization check and the prepare-mode short-circuit, each identifier is split into
 * an optional cube name and the measure part. The cube is then resolved through lookupCubeEx, and
 * dropCubeMeasure deletes the measure under that cube's permissions. Processed identifiers are
 * joined with commas into the result, and a cube that cannot be found ends the loop with an error.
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
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.member.OlapUserMeasureMember;
import rallemex.iccube.olap.entity.permissions.IOlapCubePermission;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.entity.result.OlapResDropMeasureBlankStatementDataSet;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.OlapScriptCommandStatementInstr;
import rallemex.iccube.olap.eval.select.context.OlapDropMeasureStatementExecutionContext;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.util.OlapCaseInsensitiveName;
import rallemex.iccube.request.task.IcCubeSchemaAccessLockMode;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapDropMeasureStatementInstr extends OlapScriptCommandStatementInstr<OlapDropMeasureStatementExecutionContext> {
    /**
     * Identifiers in the form they were given, either with or without a leading cube name.
     */
    private final List<OlapEntityIdentifier> ids;

    public OlapDropMeasureStatementInstr(OlapInstrLocationRange range, List<OlapEntityIdentifier> ids) {
        super(range);
        this.ids = ids;
    }

    @Override
    public IcCubeSchemaAccessLockMode getSchemaAccessLockMode() {
        return IcCubeSchemaAccessLockMode.WRITE;
    }

    @Override
    public String typeForError() {
        return "DROP MEASURE";
    }

    @Override
    public void accept(OlapInstrVisitor v) {
        v.visit(this);
    }

    @Override
    protected OlapDropMeasureStatementExecutionContext doSetupExecutionContext(OlapEngineRequestContext requestContext, @Nullable List<OlapProperty> properties, @Nullable OlapInstrExecListener instrExecutionListener, OlapSchema schema) {
        OlapProperties props = requestContext.getOlapEngineProperties().override(properties);
        return new OlapDropMeasureStatementExecutionContext(requestContext, props, instrExecutionListener, schema);
    }

    @Override
    protected OlapEntity doExecute(OlapDropMeasureStatementExecutionContext context) {
        // Authorization comes first, so a prepare-only run is rejected as well when drop rights
        // are missing.
        assertAuthorizationForDropStatement(context);

        OlapSchema schema = context.getSchema();
        if (context.isPrepareExecutionMode()) {
            return new OlapResDropMeasureBlankStatementDataSet(schema.getName(), "?", "preparing");
        }

        StringBuilder sb = new StringBuilder();
        for (OlapEntityIdentifier id : this.ids) {
            if (sb.length() > 0) {
                sb.append(",");
            }

            sb.append(id.asString());

            // The value stays null when no cube is named, and it is handed to lookupCubeEx as is.
            String cubeName = null;
            // Only multi-part identifiers can name a cube, and a first part equal to measures in
            // any case does not count. For example, [Sales].[Margin] gives cube Sales and
            // identifier [Margin], while [Measures].[Margin] and [Margin] keep the full identifier
            // with no cube name.
            if (id.getPartCount() > 1) {
                cubeName = id.getFirstPartAsName();
                if (OlapCaseInsensitiveName.equals("measures", cubeName)) {
                    cubeName = null;
                }
                else {
                    // Reassigning the loop variable affects only this iteration. The text already
                    // appended to sb keeps the full identifier.
                    id = id.subIdentifier(1);
                }
            }

            OlapNameContext nameContext = context.getNameContext();
            OlapCube cube = context.lookupCubeEx(nameContext, cubeName);
            // When a named cube is not found, the error reports the identifier with the cube part
            // already stripped, e.g. [Margin] for [Nope].[Margin].
            if (cube == null) {
                return onInstrExecutionError(context, OlapErrorCode.CALC_MEASURE_MISSING_CUBE, id.asString());
            }
            dropCubeMeasure(context, cube, id);
        }

        // This is reached only when every identifier was dropped without an early error return.
        onScriptStatementApplied(context, schema, true);
        return new OlapResDropMeasureBlankStatementDataSet(schema.getName(), "?", sb.toString());
    }

    /**
     * The measure is looked up as a user measure and deleted with the schema permissions narrowed
     * to this cube.
     */
    private void dropCubeMeasure(OlapDropMeasureStatementExecutionContext context, OlapCube cube, OlapEntityIdentifier id) {
        OlapNameContext nameContext = context.getNameContext();
        OlapCubeCalculatedMemberManager calcMemberManager = cube.getCalcMemberManager();
        OlapUserMeasureMember member = calcMemberManager.lookupUserMeasure(nameContext, id);
        IOlapSchemaPermission perms = context.getSchemaPermissions();
        IOlapCubePermission cubePerms = perms.getCubePermissions(cube);
        calcMemberManager.deleteUserMeasure(context.getErrorLocation(), cubePerms, member);
    }

    @Override
    public String toStringForDebugger() {
        // Lists the identifiers as given, before any cube part is stripped.
        return "DROP MEASURE : " + this.ids.toString();
    }
}
