/*
 * Decorates another node so that it carries its own debugger label while otherwise behaving like
 * that node. Evaluation, non-empty behavior, location, drill-through MDX and dimensionality all
 * delegate to the wrapped node, and toString also returns the wrapped node's text. Only
 * toStringForDebugger differs.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorFactoryContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.select.context.OlapNonEmptyBehaviorException;

import org.jetbrains.annotations.Nullable;

public class GFWrappingNode extends GFNode {

    private final GFNode decorated;
    private final String debuggerInfo;

    public GFWrappingNode(GFNode decorated, String debuggerInfo) {

        // Copies the value-evaluation flag from the wrapped node, so the base class treats the
        // wrapper and the wrapped node alike.
        super(decorated.markedForValueEvaluation);

        this.decorated = decorated;
        this.debuggerInfo = debuggerInfo;
    }

    @Override
    public S_NonEmptyBehavior nonEmptyBehavior(S_NonEmptyBehaviorFactoryContext context) throws OlapNonEmptyBehaviorException {
        return decorated.nonEmptyBehavior(context);
    }

    @Override
    public OlapInstrLocationRange getLocationRange() {
        return decorated.getLocationRange();
    }

    @Override
    public String getMdxForDrillthrough() {
        return decorated.getMdxForDrillthrough();
    }

    @Override
    @Nullable
    public OlapTupleDimensionality getTupleDimensionality() {
        return decorated.getTupleDimensionality();
    }

    @Override
    protected OlapEntity evaluate(GFContext context, GFTupleEvaluator evaluator) {
        // Goes through the wrapped node's execute entry point, as other nodes do for their
        // children, not through its protected evaluate.
        OlapEntity res = decorated.execute(context, evaluator);
        return res;
    }

    @Override
    public String toStringForDebugger() {
        return debuggerInfo;
    }

    @Override
    public String toString() {
        return decorated.toString();
    }
}
