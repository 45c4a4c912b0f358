/*
 * Answers, per lambda tuple, whether a lambda yields something non-empty, returning the long 1 or
 * the empty entity rather than the value itself. The first call goes through
 * evalLambdaForLambdaTupleInit, which sets set2init and, if the lambda produced a tuple set, keeps
 * it in set2; later calls then test that stored set instead of re-running the lambda, while a
 * non-set first result means later calls re-run it through evalLambdaX. Blank tuples skip the
 * lambda and are valued directly.
 */
package rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator;

import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapBlankTuple;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFApplyLambdaNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFTupleNode;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class GFNonEmptyGeneralLambdaTupleEvaluator extends GFGeneralLambdaTupleEvaluator {

  private boolean set2init;
  private @Nullable OlapTupleSet<? extends OlapTuple> set2;

  public GFNonEmptyGeneralLambdaTupleEvaluator(OlapProperties properties, GFTupleEvaluator other, GFApplyLambdaNode lambdaNode, double fastEstimatedSize) {
    super(properties, other, lambdaNode, fastEstimatedSize);
  }

  @Override
  protected OlapEntity evalLambdaForLambdaTuple(GFContext context, GFMiniTupleEvaluator miniTupleEvaluator, GFNode lambda) {
    // set2init is raised before the first evaluation, so the choice between the stored set and
    // re-running the lambda is made once per evaluator instance.
    if (set2init) {
      if (set2 == null) {
        OlapEntity evaluatedLambda = evalLambdaX(context, miniTupleEvaluator, lambda);
        return evaluatedLambda;
      } else {
        OlapEntity evaluatedLambda = doEvalLambdaForSet2(context, miniTupleEvaluator);
        return evaluatedLambda;
      }
    } else {
      OlapEntity evaluatedLambda = evalLambdaForLambdaTupleInit(context, miniTupleEvaluator, lambda);
      return evaluatedLambda;
    }
  }

  @Override
  protected OlapEntity evalLambdaForBlankTuple(GFContext context, GFMiniTupleEvaluator miniTupleEvaluator) {
    OlapEntity evaluatedLambda = miniTupleEvaluator.getValueForNonEmpty(context, OlapBlankTuple.INSTANCE);
    return evaluatedLambda;
  }

  private OlapEntity evalLambdaX(GFContext context, GFMiniTupleEvaluator miniTupleEvaluator, GFNode lambda) {
    // A tuple node marked for value evaluation is valued directly, without executing the node.
    if (lambda instanceof GFTupleNode && lambda.isMarkedForValueEvaluation()) {
      GFTupleNode tNode = (GFTupleNode)lambda;
      OlapTuple tuple = tNode.getTuple();
      OlapEntity evaluatedLambda = miniTupleEvaluator.getValueForNonEmpty(context, tuple);
      return evaluatedLambda;
    } else {

      OlapEntity evaluatedLambda = lambda.execute(context, miniTupleEvaluator);
      if (evaluatedLambda.isMdxNull()) {
        return OlapEmptyEntity.INSTANCE;
      }
      // A tuple set is returned unchanged; on the first call evalLambdaForLambdaTupleInit stores
      // it and reduces it to 1 or empty.
      if (evaluatedLambda instanceof OlapTupleSet) {
        return evaluatedLambda;
      } else if (evaluatedLambda instanceof OlapTuple) {
        OlapEntity res = miniTupleEvaluator.getValueForNonEmpty(context, (OlapTuple) evaluatedLambda);
        return res;
      } else {
        // Other results are turned into a value when applicable, then reduced to 1 or empty by
        // isNoEmpty.
        if (evaluatedLambda.isToValueApplicable(context, miniTupleEvaluator)) {
          OlapEntity res = evaluatedLambda.toValue(context, miniTupleEvaluator);
          return isNoEmpty(res);
        } else {
          return isNoEmpty(evaluatedLambda);
        }
      }
    }
  }

  private OlapScalarEntity isNoEmpty(OlapEntity value) {
    return !value.isMdxNull() ? OlapNumericEntity.ONE_AS_LONG : OlapEmptyEntity.INSTANCE;
  }

  private OlapEntity evalLambdaForLambdaTupleInit(GFContext context, GFMiniTupleEvaluator miniTupleEvaluator, GFNode lambda) {
    set2init = true;
    OlapEntity evaluatedLambda = evalLambdaX(context, miniTupleEvaluator, lambda);
    if (evaluatedLambda instanceof OlapTupleSet) {
      set2 = (OlapTupleSet<? extends OlapTuple>)evaluatedLambda;
      evaluatedLambda = doEvalLambdaForSet2(context, miniTupleEvaluator);
    }
    return evaluatedLambda;
  }

  private OlapEntity doEvalLambdaForSet2(GFContext context, GFMiniTupleEvaluator miniTupleEvaluator) {
    // Stops at the first tuple with a non-null value: for tuples A, B, C where only B has data, C
    // is never evaluated and 1 is returned; an empty set gives the empty entity.
    List<? extends OlapTuple> tuples = set2.asTupleList().getTuples();
    for (int ii = 0; ii < tuples.size(); ii++) {
      OlapTuple tuple = tuples.get(ii);
      if (!miniTupleEvaluator.getValueForNonEmpty(context, tuple).isMdxNull()) {
        return OlapNumericEntity.ONE_AS_LONG;
      }
    }
    return OlapEmptyEntity.INSTANCE;
  }
}
