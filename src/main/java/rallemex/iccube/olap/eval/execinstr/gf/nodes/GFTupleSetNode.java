/*
 * A leaf node of the evaluation graph that holds an already-built tuple set and returns that same
 * set whenever it is evaluated. It has no child nodes and does not depend on the context or the
 * tuple evaluator. Its location and drill-through text come from the instruction it was created
 * for, and its dimensionality comes from the set.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;

import org.jetbrains.annotations.Nullable;

public class GFTupleSetNode extends GFNode {

    private final OlapInstr instr;
    private final OlapTupleSet set;

    public GFTupleSetNode(boolean markedForValueEvaluation, OlapInstr instr, OlapTupleSet set) {
        super(false);
        this.instr = instr;
        this.set = set;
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
        return set.getTupleDimensionality();
    }

    @Override
    protected OlapEntity evaluate(GFContext context, GFTupleEvaluator evaluator) {
        // Evaluation does no work: the same set instance is returned on every call, whatever the
        // context.
        return set;
    }

    @Override
    public String toStringForDebugger() {
        // The debugger shows a fixed placeholder instead of the set's contents.
        return "{...}";
    }
}
