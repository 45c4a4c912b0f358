/*
 * Base for cell property values defined by an MDX instruction. Evaluation prepares the
 * instruction, builds a GF node tree, evaluates it through the context, and hands any non-null
 * result to the subclass's assertEntityType, which validates or converts it.
 */
package rallemex.iccube.olap.entity.properties.cell;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFCellPropertyEvalContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.literal.OlapLiteralInstr;
import rallemex.iccube.olap.eval.literal.OlapStringLiteralInstr;

import org.jetbrains.annotations.Nullable;

public abstract class OlapMdxCellPropertyValue extends OlapCellPropertyValue
{
    private final OlapInstr value;

    public OlapMdxCellPropertyValue(OlapCellProperty property, String expression, OlapInstr value) {
        super(property, expression);
        this.value = value;
    }

    @Override
    public boolean isMdx() {
        return true;
    }

    @Override
    @Nullable
    public String asStringValue() {
        // Only a string literal has text known without evaluating; any other instruction answers
        // null.
        if (value instanceof OlapStringLiteralInstr)
            return ((OlapStringLiteralInstr) value).getValue().asString();

        return null;
    }

    @Override
    public @Nullable OlapScalarEntity eval(GFCellPropertyEvalContext context, @Nullable OlapScalarEntity cellValue) {
        // With no cell value only literal expressions are evaluated; a non-literal one returns
        // null before anything is prepared.
        if (cellValue == null && !(value instanceof OlapLiteralInstr))
            return null;

        GFNode expr = getValueNode(context);
        OlapEntity entity = context.evalProperty(this, expr);
        // An MDX null result yields null instead of reaching the type check.
        if (entity.isMdxNull())
            return null;

        return assertEntityType(context, entity);
    }

    /**
     * The instruction is prepared and its tree built again on every call; the build context
     * records whether an instruction execution listener is attached.
     */
    private GFNode getValueNode(GFCellPropertyEvalContext context) {
        OlapPreparedInstr prepared = value.prepare(context.getPrepareContext());
        GFNode tree = prepared.buildGFTree(new GFNodeBuildContext(context.hasInstrExecListener()), true);
        return tree;
    }

    protected abstract OlapScalarEntity assertEntityType(IOlapEvaluationExceptionContext context, OlapEntity value);
}
