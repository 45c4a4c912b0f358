/*
 * Wraps a list-backed tuple set as a set node: evaluating it returns that same set whatever the
 * context or evaluator, and dimensionality and debugger text are taken from the set.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.set.OlapListTupleSet;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.instr.OlapInstr;

import org.jetbrains.annotations.Nullable;

public class GFListTupleSetNode extends GFSetNode {
    private final OlapListTupleSet set;

    public GFListTupleSetNode(boolean markedForValueEvaluation, OlapInstr instr, OlapListTupleSet set) {
        super(markedForValueEvaluation, instr);
        this.set = set;
    }

    @Override
    public @Nullable OlapTupleDimensionality getTupleDimensionality() {
        return set.getTupleDimensionality();
    }

    @Override
    protected OlapEntity evaluate(GFContext context, GFTupleEvaluator evaluator) {
        // Context and evaluator are unused; the node acts as a constant in the tree.
        return set;
    }

    @Override
    public String toStringForDebugger() {
        return set.toStringForDebugger();
    }
}
