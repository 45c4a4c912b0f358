/*
 * Wraps an iterator-backed tuple set that is already built as a set node: evaluation returns that
 * same set object whatever the context, and dimensionality, debugger text and crossjoin status are
 * read from it.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.set.OlapIteratorTupleSet;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.id.OlapIdentifierInstr;

import org.jetbrains.annotations.Nullable;

public class GFIteratorTupleSetNode extends GFSetNode {
    private final OlapIteratorTupleSet set;

    public GFIteratorTupleSetNode(boolean markedForValueEvaluation, OlapIdentifierInstr instr, OlapIteratorTupleSet set) {
        super(markedForValueEvaluation, instr);
        // The instruction goes to GFSetNode; only the set is kept here.
        this.set = set;
    }

    @Override
    public @Nullable OlapTupleDimensionality getTupleDimensionality() {
        return set.getTupleDimensionality();
    }

    @Override
    protected OlapEntity evaluate(GFContext context, GFTupleEvaluator evaluator) {
        // No copy is made, so every evaluation hands out the same set instance.
        return set;
    }

    @Override
    public String toStringForDebugger() {
        return set.toStringForDebugger();
    }

    @Override
    public boolean isCrossjoin() {
        return set.isCrossjoin();
    }
}
