/*
 * Set node whose evaluation, tuple dimensionality and debugger text all come from the one shared
 * OlapNeutralTupleSet instance, so every evaluation returns that same object whatever the context.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.set.OlapNeutralTupleSet;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.instr.OlapInstr;

import org.jetbrains.annotations.Nullable;

/**
 * <code>GFNeutralTupleSetNode</code>
 */
public class GFNeutralTupleSetNode extends GFSetNode {

    public GFNeutralTupleSetNode(
            boolean markedForValueEvaluation,
            OlapInstr instr ) {
        super( markedForValueEvaluation, instr );
    }

    @Nullable
    @Override
    public OlapTupleDimensionality getTupleDimensionality() {
        return OlapNeutralTupleSet.INSTANCE.getTupleDimensionality();
    }

    @Override
    protected OlapEntity evaluate( GFContext context, GFTupleEvaluator cache ) {
        return OlapNeutralTupleSet.INSTANCE;
    }

    @Override
    public String toStringForDebugger() {
        return OlapNeutralTupleSet.INSTANCE.toStringForDebugger();
    }

}
