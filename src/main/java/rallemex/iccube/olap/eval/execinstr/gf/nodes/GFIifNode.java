/*
 * Evaluates an IIF expression. The condition node is evaluated through the inherited evalCondition
 * helper, then only the chosen branch, then or otherwise, is executed. Non-empty behavior is built
 * from all three nodes by S_NonEmptyBehaviorOperator.iif. Traversal visits condition, then and
 * otherwise after the superclass step.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorFactoryContext;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorOperator;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.select.context.OlapNonEmptyBehaviorException;

import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

public class GFIifNode extends GFConditionalNode {
    private final OlapInstr instr;
    private final GFNode condition;
    private final GFNode then;
    private final GFNode otherwise;


    public GFIifNode(boolean markedForValueEvaluation, OlapInstr instr, GFNode condition, GFNode then, GFNode otherwise) {
        super(markedForValueEvaluation);
        this.instr = instr;
        this.condition = condition;
        this.then = then;
        this.otherwise = otherwise;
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
    public S_NonEmptyBehavior nonEmptyBehavior(S_NonEmptyBehaviorFactoryContext context) throws OlapNonEmptyBehaviorException {
        return S_NonEmptyBehaviorOperator.iif(context, condition, then, otherwise);
    }


    @Override
    public @Nullable OlapTupleDimensionality getTupleDimensionality() {
        // A dimensionality is reported only when both branches give equal ones. For example, if
        // then gives D and otherwise gives a D that equals it, D is returned. If either branch
        // gives null, or the two differ, null is returned, since the result may come from either
        // branch.
        OlapTupleDimensionality thenD = then.getTupleDimensionality();
        OlapTupleDimensionality otherwiseD = otherwise.getTupleDimensionality();
        if ((thenD == null) || (otherwiseD == null)) {
            return null;
        } else if (thenD.equals(otherwiseD)) {
            return thenD;
        } else {
            return null;
        }
    }


    @Override
    public void forEachNode(Consumer<GFNode> consumer) {
        super.forEachNode(consumer);
        condition.forEachNode(consumer);
        then.forEachNode(consumer);
        otherwise.forEachNode(consumer);
    }


    @Override
    protected OlapEntity evaluate(GFContext context, GFTupleEvaluator evaluator) {
        // Only the selected branch is executed; the other node is not run for this evaluation.
        boolean value = evalCondition(context, evaluator, condition);
        if (value) {
            OlapEntity res = then.execute(context, evaluator);
            return res;
        } else {
            OlapEntity res = otherwise.execute(context, evaluator);
            return res;
        }

    }


    @Override
    public String toStringForDebugger() {
        return "IIF";
    }
}
