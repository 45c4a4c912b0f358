/*
 * Holds a leaf node that stands for a dimension named by an identifier in the expression.
 * Evaluating it returns the dimension fixed at construction. It supports no constraints, reports
 * no tuple dimensionality, and shows the dimension's unique name in the debugger.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.id.OlapIdentifierInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;

import org.jetbrains.annotations.Nullable;

public class GFDimensionNode extends GFNode {

    private final OlapIdentifierInstr instr;
    private final OlapDimension dimension;

    public GFDimensionNode(
            boolean markedForValueEvaluation,
            OlapIdentifierInstr instr,
            OlapDimension dimension
    ) {
        // The markedForValueEvaluation argument is ignored and false is always passed up.
        super(false);
        this.instr = instr;
        this.dimension = dimension;
    }

    @Override
    public OlapInstrLocationRange getLocationRange() {
        return instr.getLocationRange();
    }

    @Override
    public String getMdxForDrillthrough() {
        return instr.getMdxForDrillthrough();
    }

    @Override
    public boolean isConstrainedEnabled() {
        return false;
    }

    @Override
    @Nullable
    public OlapTupleDimensionality getTupleDimensionality() {
        // Unlike the cube node, a dimension reports no tuple dimensionality at all.
        return null;
    }

    @Override
    protected OlapEntity evaluate(GFContext context, GFTupleEvaluator evaluator) {
        // The dimension is returned as the entity itself, unchanged by context or evaluator.
        return dimension;
    }

    @Override
    public String toStringForDebugger() {
        // The unique name is built with the default naming context, so the debugger shows
        // "Dimension: " followed by that name.
        return "Dimension: " + dimension.getUniqueName(OlapNameContext.DEFAULT_VALUES);
    }

}
