/*
 * Executes CREATE MEASURE. After a builder-permission check and a prepare-mode shortcut, it
 * resolves the target cube from an optional cube name. It then builds a user measure from the
 * formula and cell properties in a cube-bound evaluation context that supplies the default time
 * hierarchy. The measure is registered with that cube's calculated-member manager under the
 * caller's permissions for the cube. Unlike CREATE CALCULATED MEMBER there is no session scope and
 * no schema-level target: if no cube resolves, no measure is created.
 */
package rallemex.iccube.olap.eval.calcmember;

import rallemex.iccube.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.configuration.component.properties.OlapProperty;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.cmember.OlapCubeCalculatedMemberManager;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapUserMeasureMember;
import rallemex.iccube.olap.entity.permissions.IOlapCubePermission;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.entity.properties.cell.OlapCellProperties;
import rallemex.iccube.olap.entity.result.OlapResCreateMeasureBlankStatementDataSet;
import rallemex.iccube.olap.eval.create.OlapCreateStatementInstr;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.context.OlapCreateMeasureEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapCreateMeasureStatementExecutionContext;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementWithCubeSelectExecutionContext;
import rallemex.iccube.olap.schema.OlapSchema;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapCreateMeasureStatementInstr extends OlapCreateStatementInstr<OlapCreateMeasureStatementExecutionContext> {

    private final OlapInstrLocationRange idRange;
    /**
     * Null when the statement gave no cube name; it is passed unchanged to lookupCubeEx.
     */
    @Nullable
    private final String cubeName;
    private final String measureName;
    private final OlapInstr formula;
    private final OlapCellProperties properties;

    public OlapCreateMeasureStatementInstr(OlapInstrLocationRange idRange, OlapInstrLocationRange range, @Nullable String cubeName, String measureName, OlapInstr formula,
                                           OlapCellProperties properties) {
        super(range);
        this.idRange = idRange;
        this.cubeName = cubeName;
        this.measureName = measureName;
        this.formula = formula;
        // Re-parents the formula to this statement, as the calculated-member statement does.
        this.formula.setParent(this);
        this.properties = properties;
    }

    @Override
    public String typeForError() {
        return "CREATE MEASURE";
    }

    @Override
    public void accept(OlapInstrVisitor v) {
        if (v.visit(this)) {
            formula.accept(v);
        }
    }

    @Override
    protected OlapCreateMeasureStatementExecutionContext doSetupExecutionContext(OlapEngineRequestContext requestContext, @Nullable List<OlapProperty> properties,
                                                                                 @Nullable OlapInstrExecListener instrExecutionListener, OlapSchema schema) {
        OlapProperties props = requestContext.getOlapEngineProperties().override(properties);
        return new OlapCreateMeasureStatementExecutionContext(requestContext, props, instrExecutionListener, schema);
    }

    @Override
    protected OlapEntity doExecute(OlapCreateMeasureStatementExecutionContext context) {
        OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
        OlapSchema schema = context.getSchema();
        // Permission is checked before the prepare-mode test, so preparing also requires builder
        // rights.
        if (!perms.isBuilderEnabled()) {
            throw new OlapEvaluationException(context, OlapErrorCode.NOT_AUTHORIZED, "app.builder");
        }

        // Prepare mode returns before any cube lookup or measure creation.
        if (context.isPrepareExecutionMode()) {
            return new OlapResCreateMeasureBlankStatementDataSet(schema.getName(), "?", "preparing");
        }

        OlapNameContext nameContext = context.getNameContext();
        OlapCube cube = context.lookupCubeEx(nameContext, cubeName);
        // An unresolved cube ends the statement with CALC_MEASURE_MISSING_CUBE, reported with the
        // measure name.
        if (cube == null) {
            return OlapInstr.onInstrExecutionError(context, OlapErrorCode.CALC_MEASURE_MISSING_CUBE, measureName);
        }

        // Binds the schema and the resolved cube; the trailing flag is false here, where the
        // calculated-member helper passes true.
        OlapMdxStatementWithCubeSelectExecutionContext contextWithCube = new OlapMdxStatementWithCubeSelectExecutionContext(context.getRequestContext(), context.getRequestProperties(),
                context.getAnnotations(), context.getInstrExecListener(), schema, cube, false);
        OlapCreateMeasureEvaluationContext evalContext = new OlapCreateMeasureEvaluationContext(contextWithCube);
        // The default time hierarchy comes from the cube-bound evaluation context and is handed to
        // the measure builder.
        OlapHierarchy defaultTimeHierarchy = evalContext.getDefaultTimeHierarchy();
        OlapUserMeasureMember measure = createUserMeasure(evalContext, defaultTimeHierarchy, cube, false, measureName, formula, properties);

        registerMeasure(context, cube, measure);

        // Reported with the flag true, the same value the global calculated-member path uses.
        onScriptStatementApplied(context, schema, true);

        return new OlapResCreateMeasureBlankStatementDataSet(schema.getName(), "?", measure.getUniqueName(nameContext));
    }

    /**
     * Derives this cube's permissions from the schema permissions and uses the manager's
     * user-measure add, not the plain calculated-member add.
     */
    private void registerMeasure(OlapCreateMeasureStatementExecutionContext context, OlapCube cube, OlapUserMeasureMember calcMember) {
        OlapNameContext nameContext = context.getNameContext();
        IOlapSchemaPermission schemaPermissions = context.getSchemaPermissions();
        IOlapCubePermission cubePermissions = schemaPermissions.getCubePermissions(cube);

        OlapCubeCalculatedMemberManager manager = cube.getCalcMemberManager();
        manager.addUserMeasureIfNotContained(idRange, cubePermissions, nameContext, calcMember);
    }

    @Override
    public String toStringForDebugger() {
        // With cubeName Sales and measureName Margin this gives "CREATE MEASURE : Sales.Margin";
        // without a cube name it gives "CREATE MEASURE : Margin".
        return "CREATE MEASURE : " + (cubeName != null ? cubeName + "." : "") + measureName;
    }

}
