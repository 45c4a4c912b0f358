/*
 * Represents a measure declared inside a query as an instruction node that owns its formula.
 * Executing it creates a user measure from the context's cube, the context's default time
 * hierarchy, the formula, the cell properties and the statement-level flag. It then hands that
 * measure to the context's select-measure manager along with this node's location range and the
 * name context, and returns it. The constructor makes this node the formula's parent. A visitor
 * walks into the formula only when it accepts this node.
 */
package rallemex.iccube.olap.eval.select;

import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.cmember.OlapSelectCalculatedMemberManager;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapUserMeasureMember;
import rallemex.iccube.olap.entity.properties.cell.OlapCellProperties;
import rallemex.iccube.olap.eval.function.OlapExecutedWithoutPreparedInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.context.OlapCreateMeasureEvaluationContext;

public class OlapCreateMeasureSelectInstr extends OlapExecutedWithoutPreparedInstr<OlapCreateMeasureEvaluationContext> {

    private final OlapInstrLocationRange idRange;
    private final boolean definedAtSelectStatementLevel;
    private final String measureName;
    private final OlapInstr formula;
    private final OlapCellProperties properties;

    public OlapCreateMeasureSelectInstr(OlapInstrLocationRange idRange, OlapInstrLocationRange range,
            boolean definedAtSelectStatementLevel, String measureName, OlapInstr formula, OlapCellProperties properties) {
        super(range);
        this.idRange = idRange;
        this.definedAtSelectStatementLevel = definedAtSelectStatementLevel;
        this.measureName = measureName;
        this.formula = formula;
        // Links the formula back to this node, so anything walking up from the formula reaches the
        // declaration.
        this.formula.setParent(this);
        this.properties = properties;
    }

    @Override
    public String toStringForDebugger() {
        return "Measure : [" + measureName + "]";
    }

    @Override
    public String typeForError() {
        return "MEASURE";
    }

    public String getMeasureName() {
        return measureName;
    }

    public OlapInstr getFormula() {
        return formula;
    }

    @Override
    public void accept(OlapInstrVisitor v) {
        // A false return from the visitor prunes the walk, so the formula subtree is skipped.
        if (v.visit(this)) {
            formula.accept(v);
        }
    }

    @Override
    protected OlapEntity doExecute(OlapCreateMeasureEvaluationContext context) {
        OlapCube cube = context.getCube();
        OlapHierarchy defaultTimeHierarchy = context.getDefaultTimeHierarchy();
        // Every input comes from fields fixed at construction, so repeated executions build
        // measures from the same formula and properties.
        OlapUserMeasureMember measure = createUserMeasure(context, defaultTimeHierarchy, cube,
                definedAtSelectStatementLevel, measureName, formula, properties);

        OlapSelectCalculatedMemberManager manager = context.getSelectMeasureManager();
        // The manager call is named to add the measure only when it is not already held. The
        // freshly created measure is returned either way, not one the manager may already have.
        manager.addUserMeasureIfNotContained(getLocationRange(), context.getNameContext(), measure);
        return measure;
    }
}
