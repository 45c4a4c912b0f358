/*
 * Evaluates a method call on a generic object by handing the work to an
 * OlapGenericObjectMethodHelper. Evaluation, child traversal and debugger text all go through the
 * helper. Location and drillthrough MDX come from the method-call instruction. The node itself
 * reports the tuple dimensionality built for a null entity.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityFactory;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.method.OlapGenericObjectMethodHelper;
import rallemex.iccube.olap.eval.method.OlapMethodCallInstr;

import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

public class GFGenericObjectMethodCall extends GFNode {
    private final OlapMethodCallInstr instr;
    private final OlapGenericObjectMethodHelper helper;


    public GFGenericObjectMethodCall(boolean markedForValueEvaluation, OlapMethodCallInstr instr, OlapGenericObjectMethodHelper helper) {
        super(markedForValueEvaluation);
        this.instr = instr;
        this.helper = helper;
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
    public @Nullable OlapTupleDimensionality getTupleDimensionality() {
        return OlapTupleDimensionalityFactory.createForNullEntity();
    }


    @Override
    public void forEachNode(Consumer<GFNode> consumer) {
        super.forEachNode(consumer);
        // After the superclass step, the helper is asked to walk the nodes it holds, with its flag
        // set to true.
        helper.forEachNode(consumer, true);
    }


    @Override
    protected OlapEntity evaluate(GFContext context, GFTupleEvaluator evaluator) {
        // Evaluation belongs to the helper entirely, using the same context and tuple evaluator
        // this node received.
        return helper.execute(context, evaluator);
    }


    @Override
    public String toStringForDebugger() {
        return helper.toStringForDebugger();
    }
}
