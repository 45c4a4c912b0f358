/*
 * Variant of GFApplyLambdaNode that changes only how the lambda tuple evaluator is built, using
 * the non-empty general evaluator. Every constructor argument is forwarded unchanged, and all
 * other behavior is inherited.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.executors.GFApplyLambdaCallbackFactory;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFLambdaTupleEvaluator;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFNonEmptyGeneralLambdaTupleEvaluator;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

import org.jetbrains.annotations.Nullable;

/**
 * <code>GFNonEmptyApplyLambdaNode</code>
 */
public class GFNonEmptyApplyLambdaNode extends GFApplyLambdaNode {

    public GFNonEmptyApplyLambdaNode( boolean markedForValueEvaluation,
                                      OlapFunctionCallInstr functionCallInstr,
                                      OlapInstr[] functionCallArgInstrs,
                                      OlapFunction function,
                                      GFNode[] args,
                                      GFApplyLambdaCallbackFactory callbackFactory,
                                      @Nullable
                                      GFNode lambda,
                                      int setArgNb,
                                      GFNode set,
                                      int limitFromContext ) {
        super( markedForValueEvaluation, functionCallInstr, functionCallArgInstrs,
                function, args, callbackFactory, lambda, setArgNb, set, limitFromContext );
    }

    @Override
    public GFLambdaTupleEvaluator createLambdaTupleEvaluator( GFContext context, GFTupleEvaluator cache, double fastEstimatedSize ) {
        OlapProperties properties = context.getRequestProperties();
        return new GFNonEmptyGeneralLambdaTupleEvaluator( properties, cache, this, fastEstimatedSize );
    }

}
