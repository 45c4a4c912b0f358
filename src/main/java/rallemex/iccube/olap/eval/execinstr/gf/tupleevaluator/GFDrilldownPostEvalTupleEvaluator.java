/*
 * Adds nothing to the general lambda tuple evaluator. It forwards the properties, delegate
 * evaluator, apply-lambda node and set size unchanged, so all behavior comes from
 * GFGeneralLambdaTupleEvaluator.
 */
package rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator;

import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFApplyLambdaNode;

public class GFDrilldownPostEvalTupleEvaluator extends GFGeneralLambdaTupleEvaluator {
    public GFDrilldownPostEvalTupleEvaluator(final OlapProperties properties,
                                             final GFTupleEvaluator other,
                                             final GFApplyLambdaNode lambdaNode,
                                             final double setSize) {
        super(properties, other, lambdaNode, setSize);
    }
}
