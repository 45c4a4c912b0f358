/*
 * Resolves where a new calculated member belongs, builds it, and registers it with a cube, the
 * schema or the session. createCalcMember strips a leading cube name and falls back to the only
 * cube for measure-like names. It then derives the anchor path and the member name, and evaluates
 * the member in a statement context bound to that cube or to a schema-level cube object. The
 * resolved cube is kept in fields, so registerCalcMember must run after createCalcMember on the
 * same instance; registerSessionCalcMember needs only the constructor state.
 */
package rallemex.iccube.olap.eval.calcmember;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.iccube.olap.compiler.ast.MdxEntityCompiler;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.cube.OlapSchemaCreateCalcMemberCube;
import rallemex.iccube.olap.entity.cmember.OlapCubeCalculatedMemberManager;
import rallemex.iccube.olap.entity.cmember.OlapSchemaCalculatedMemberManager;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.member.OlapCalculatedMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.permissions.IOlapCubePermission;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.entity.properties.cell.OlapCellProperties;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.select.context.OlapCreateCalcMemberEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapCreateCalcMemberStatementExecutionContext;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementWithCubeSelectExecutionContext;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.util.OlapCaseInsensitiveName;

public class OlapCreateCalcMemberStatementInstrHelper {

    private final OlapCreateCalcMemberStatementExecutionContext context;
    private final OlapNameContext nameContext;
    private final OlapInstrLocationRange idRange;
    private final MdxIdentifierExpression parsedId;
    private final OlapEntityIdentifier id;
    private final OlapInstr formula;
    private final OlapCellProperties properties;

    /**
     * Set by createCalcMember. It stays null when the identifier names no cube and the single-cube
     * fallback did not apply.
     */
    private OlapCube cube;
    /**
     * Equals cube when a cube was resolved, otherwise an OlapSchemaCreateCalcMemberCube over the
     * schema; registerCalcMember reads it only when cube is non-null.
     */
    private OlapCube calcMemberCube;

    public OlapCreateCalcMemberStatementInstrHelper(OlapCreateCalcMemberStatementExecutionContext context, OlapNameContext nameContext, OlapInstrLocationRange idRange,
                                                    MdxIdentifierExpression parsedId, OlapEntityIdentifier id, OlapInstr formula, OlapCellProperties properties) {
        this.context = context;
        this.nameContext = nameContext;
        this.idRange = idRange;
        this.parsedId = parsedId;
        this.id = id;
        this.formula = formula;
        this.properties = properties;
    }

    /**
     * Creates the calculated member of this statement. A leading cube name is
     * stripped from the identifier; a measure without a cube requires a
     * single-cube schema.
     *
     * @return created calculated member
     */
    public OlapMember createCalcMember(boolean isGlobalSession) {
        OlapSchema schema = context.getSchema();
        // For [Sales].[Measures].[Pct] this is Sales; lookupCube decides whether it really names a
        // cube.
        String firstPart = id.getFirstPartAsName();

        // [CubeName].[Measures].[PercentComplaints]
        cube = context.lookupCube(nameContext, firstPart);
        OlapEntityIdentifier idWithoutCubePart;
        boolean isNameWithCube;
        if (cube != null) {
            if (id.getPartCount() == 1) {
                // only the cube name, no member name
                return OlapInstr.onInstrExecutionError(context, OlapErrorCode.CALC_MEASURE_MISSING_NAME, id.asString());
            }
            // Drops the cube part, so [Sales].[Measures].[Pct] becomes [Measures].[Pct]; the
            // part-count check above guarantees at least one part remains.
            idWithoutCubePart = id.subIdentifier(1);
            isNameWithCube = true;
        } else {
            idWithoutCubePart = id;
            isNameWithCube = false;
        }

        //     [Measures].[Measure1]
        // or
        //     [Measure1]
        if ((OlapCaseInsensitiveName.equals(idWithoutCubePart.getFirstPartAsName(), "Measures") || idWithoutCubePart.getPartCount() == 1) && cube == null) {
            // we need a cube here: must be a single-cube schema
            if (schema.getCubeCount() != 1) {
                // calculated measure without cube in a multi-cube schema is invalid
                return OlapInstr.onInstrExecutionError(context, OlapErrorCode.CALC_MEASURE_MISSING_CUBE, id.asString());
            }
            // With exactly one cube, the unprefixed measure is bound to it as though the cube name
            // had been written.
            cube = schema.getFirstCube();
        }

        // anchor: [Measures] for a single-part name, otherwise all parts but the last
        OlapEntityIdentifier anchorId;
        // [Measures].[Pct] gives anchor [Measures] and name Pct, while a bare [M1] gets the
        // Measures identifier as anchor.
        if (idWithoutCubePart.getPartCount() == 1) {
            anchorId = MdxEntityCompiler.createOlapMeasuresIdentifier();
        } else {
            anchorId = idWithoutCubePart.subIdentifier(0, idWithoutCubePart.getPartCount() - 1);
        }
        // Read from the full id; this equals the last part of idWithoutCubePart because stripping
        // only removes the first part.
        String name = id.getLastPartAsName();
        // isNameWithCube tells the context whether parsedId began with a cube name, which the
        // stripped identifier no longer shows.
        String definedUniqueName = context.definedCalcMemberUniqueName(parsedId, isNameWithCube);

        // build evaluation context
        calcMemberCube = cube != null ? cube : new OlapSchemaCreateCalcMemberCube(context.getSchema());
        OlapMdxStatementWithCubeSelectExecutionContext calcMemberStatementContext = new OlapMdxStatementWithCubeSelectExecutionContext(context.getRequestContext(),
                context.getRequestProperties(), context.getAnnotations(), context.getInstrExecListener(), schema, calcMemberCube, true);
        OlapCreateCalcMemberEvaluationContext calcMemberEvalContext = new OlapCreateCalcMemberEvaluationContext(calcMemberStatementContext, isGlobalSession);

        OlapCalculatedMember calcMember = OlapInstr.createCalcMember(calcMemberEvalContext, false, -1L, idRange, anchorId, name, formula, properties, definedUniqueName);
        return calcMember;
    }

    public void registerCalcMember(OlapMember calcMember) {
        IOlapSchemaPermission schemaPermissions = context.getSchemaPermissions();
        OlapSchema schema = context.getSchema();
        OlapNameContext nameContext = context.getNameContext();
        // A measure with a resolved cube goes to that cube's manager, checked against that cube's
        // permissions; every other case, including a non-measure under a cube-prefixed name, goes
        // to the schema manager.
        if (cube != null && calcMember.isMeasure()) {
            IOlapCubePermission cubePermissions = schemaPermissions.getCubePermissions(cube);
            // add mem to cube (member is Measures)
            OlapCubeCalculatedMemberManager calcMemberManager = calcMemberCube.getCalcMemberManager();
            calcMemberManager.addIfNotContained(idRange, cubePermissions, nameContext, calcMember);
        } else {
            // add mem to schema (available to all cubes)
            OlapSchemaCalculatedMemberManager calcMemberManager = schema.getCalcMemberManager();
            calcMemberManager.addIfNotContained(idRange, schemaPermissions, nameContext, calcMember);
        }
    }

    /**
     * Uses the context passed in rather than the field; the only caller shown passes the same
     * context the helper was built with.
     */
    public void registerSessionCalcMember(OlapCreateCalcMemberStatementExecutionContext context, OlapMember calcMember) {
        context.addSessionCalcMemberIfNotContained(idRange, nameContext, calcMember);
    }

}
