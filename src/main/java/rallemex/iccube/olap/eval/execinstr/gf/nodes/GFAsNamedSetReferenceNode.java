/*
 * Stands for an `AS [name]` set wherever it is referenced. Evaluation fetches the set that the
 * referenced node has pushed onto the context, under its name, and does not run the formula again.
 * Location, drillthrough MDX, dimensionality and debugger text all come from the referenced node.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;

import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/**
 * Reference to `AS [name]`
 */
public class GFAsNamedSetReferenceNode extends GFNode {
    private final GFAsNamedSetNode referenced;


    public GFAsNamedSetReferenceNode(boolean markedForValueEvaluation, GFAsNamedSetNode referenced) {
        super(false);
        this.referenced = referenced;
    }


    @Override
    public OlapInstrLocationRange getLocationRange() {
        return this.referenced.getLocationRange();
    }

    @Override
    public String getMdxForDrillthrough() {
        return this.referenced.getMdxForDrillthrough();
    }

    @Override
    public @Nullable OlapTupleDimensionality getTupleDimensionality() {
        return this.referenced.getTupleDimensionality();
    }

    @Override
    public void forEachNode(Consumer<GFNode> consumer) {
        // Only this node is visited; the referenced node and its formula are not walked through
        // the reference.
        super.forEachNode(consumer);
    }

    @Override
    protected OlapEntity evaluate(GFContext context, GFTupleEvaluator evaluator) {
        // Returns whatever the context holds under the name; if the referenced node has not been
        // evaluated yet, this is the context's missing-set error.
        OlapTupleSet asSet = this.referenced.asNamedSet(context);
        return asSet;
    }


    @Override
    public String toStringForDebugger() {
        return this.referenced.toStringForDebugger();
    }
}
