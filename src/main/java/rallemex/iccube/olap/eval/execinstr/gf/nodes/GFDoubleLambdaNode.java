/*
 * Graph node for a call to an OlapBaseGenericMatrixFunction whose execution is handed to a
 * GFDoubleLambdaCallExecutor. Each executor built here receives the call arguments, this node and
 * a calculator that the function supplies at that moment.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityFactory;
import rallemex.iccube.olap.eval.execinstr.gf.executors.GFDoubleLambdaCallExecutor;
import rallemex.iccube.olap.eval.execinstr.gf.executors.GFFunctionCallExecutor;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.function.mdx.numeric.OlapBaseGenericMatrixFunction;
import rallemex.iccube.olap.eval.instr.OlapInstr;

import org.jetbrains.annotations.Nullable;

public class GFDoubleLambdaNode extends GFFunctionCallNode<OlapBaseGenericMatrixFunction> {

    public GFDoubleLambdaNode(
            boolean markedForValueEvaluation,
            OlapFunctionCallInstr functionCallInstr,
            OlapInstr[] functionCallArgInstrs,
            OlapBaseGenericMatrixFunction function,
            GFNode[] gfNodes) {
        super(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, gfNodes);
    }

    @Override
    public @Nullable OlapTupleDimensionality getTupleDimensionality() {
        // The dimensionality is the one the factory makes for a null entity, not one derived from
        // the argument nodes.
        return OlapTupleDimensionalityFactory.createForNullEntity();
    }

    @Override
    protected GFFunctionCallExecutor createFunctionExecutor(GFFunctionArgs funArgs) {
        // createCalculator is called once for every executor this method builds.
        OlapBaseGenericMatrixFunction.OlapSetCalculatorExpression calc = function.createCalculator();
        return new GFDoubleLambdaCallExecutor(funArgs, this, calc);
    }
}
