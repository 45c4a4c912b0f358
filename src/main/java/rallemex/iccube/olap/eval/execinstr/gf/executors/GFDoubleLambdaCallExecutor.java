/*
 * Evaluates a function whose first two arguments are a column set and a row set and whose third is
 * a lambda, applying the lambda to every row-by-column tuple and feeding each scalar into a matrix
 * calculator. The public execute pushes the mini tuple, builds the lambda node and the two tuple
 * evaluators, and unwinds them in reverse order through nested finally blocks. The private execute
 * loops rows outer and columns inner, pushing iterated tuples for identifiable sets, with
 * instruction listening switched off, and returns the calculator's result.
 */
package rallemex.iccube.olap.eval.execinstr.gf.executors;

import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.set.OlapListTupleSet;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.OlapTupleFactory;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityCache;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.impl.GFTupleEvaluationFrame;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFApplyLambdaNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFFunctionCallNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFGenericApplyLambdaNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFGeneralLambdaTupleEvaluator;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFLambdaTupleEvaluator;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFMiniTupleEvaluator;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.function.mdx.numeric.OlapBaseGenericMatrixFunction;
import rallemex.iccube.olap.eval.instr.OlapInstr;

public class GFDoubleLambdaCallExecutor extends GFFunctionCallExecutor {
  /**
   * Receives the row and column lists first, then one addNull or addValue per cell in row-major
   * order, then produces the function's result.
   */
  private final OlapBaseGenericMatrixFunction.OlapSetCalculatorExpression calc;

  public GFDoubleLambdaCallExecutor(GFFunctionArgs funArgs, GFFunctionCallNode functionCallNode,
      OlapBaseGenericMatrixFunction.OlapSetCalculatorExpression calc) {
    super(funArgs, functionCallNode);
    this.calc = calc;
  }

  @Override
  public OlapEntity execute(GFContext context, GFTupleEvaluator evaluator) {
    // Popped in the outermost finally, so it is removed whether evaluation returns or throws.
    GFTupleEvaluationFrame ref = context.pushMiniTupleAsEvaluatedTuple();
    try {
      OlapFunctionCallInstr functionCallInstr = functionCallNode.getFunctionCallInstr();
      OlapInstr[] functionCallArgInstrs = functionCallNode.getFunctionCallArgInstrs();
      OlapFunction function = functionCallNode.getFunction();
      GFNode[] args = functionCallNode.getArgs();

      GFNode lambda = funArgs.getArg(2);
      int setArgNb = 0;
      GFNode setN = args[0];
      // The apply-lambda node pairs the third argument (the lambda) with args[0] as its set.
      GFApplyLambdaNode lambdaNode = new GFGenericApplyLambdaNode(false, functionCallInstr, functionCallArgInstrs, function,
          args, null, lambda, 0, setN, -1);

      OlapProperties properties = context.getRequestProperties();
      OlapTupleSet<? extends OlapTuple> colSet = funArgs.toSet(context, 0);
      OlapTupleSet<? extends OlapTuple> rowSet = funArgs.toSet(context, 1);

      // Estimated cell count handed to the lambda evaluator, e.g. 10 columns times 20 rows gives
      // 200.
      double size = colSet.fastEstimatedSize() * rowSet.fastEstimatedSize();

      final GFLambdaTupleEvaluator lambdaTupleEvaluator = new GFGeneralLambdaTupleEvaluator(properties, evaluator, lambdaNode,
          size);
      try {
        GFMiniTupleEvaluator miniTupleEvaluator = new GFMiniTupleEvaluator(functionCallNode, lambdaTupleEvaluator);

        // Paired with onRootCalcMemberEvalCompleted in the finally below.
        miniTupleEvaluator.onRootCalcMemberEvalStarted(context);
        try {
          OlapEntity res = execute(context, lambdaTupleEvaluator, miniTupleEvaluator, colSet, rowSet);
          return res;
        } finally {
          miniTupleEvaluator.onRootCalcMemberEvalCompleted(context);
        }
      } finally {
        lambdaTupleEvaluator.onFinally(context);
      }
    } finally {
      context.popMiniTupleAsEvaluatedTuple(ref);
    }
  }

  private OlapEntity execute(GFContext context, GFLambdaTupleEvaluator lambdaTupleEvaluator, 
      GFMiniTupleEvaluator miniTupleEvaluator, OlapTupleSet<? extends OlapTuple> colSet, OlapTupleSet<? extends OlapTuple> rowSet) {
    // Only identifiable sets get their current tuple pushed as an iterated tuple; for the others
    // the pushed markers stay null and no pop happens.
    boolean colSetIteratedTupleToPush = colSet.isIdentifiable();
    Object colSetIteratedTuplePushed = null;
    boolean rowSetIteratedTupleToPush = rowSet.isIdentifiable();
    Object rowSetIteratedTuplePushed = null;

    OlapListTupleSet<? extends OlapTuple> colList = colSet.asTupleList();
    OlapListTupleSet<? extends OlapTuple> rowList = rowSet.asTupleList();

    // The calculator must know both lists before the first value is added.
    calc.init(funArgs, rowList, colList);
    GFNode lambda = funArgs.getArg(2);
    int rowTupleOrdinal = 1;
    boolean listening = context.isInstrExecListening();
    // The previous listening state is saved and restored in the finally, even on cancellation or
    // error.
    context.stopInstrExecListening(null);// Desactive l'observeur pour tout parcourir
    try {
      for (int rr = 0; rr < rowList.size(); rr++) {
        OlapTuple rowTuple = rowList.getItem(rr);
        if (rowSetIteratedTupleToPush) {
          // Row ordinals are 1-based and grow by one per row.
          rowSetIteratedTuplePushed = context.pushIteratedTuple(rowSet, rowTuple, rowTupleOrdinal++);
        }
        // Column ordinals restart at 1 for each row.
        int colTupleOrdinal = 1;
        for (int cc = 0; cc < colList.size(); cc++) {
          // Cancellation is checked once per cell, so a large matrix can stop between cells.
          context.assertNotCancelling("execute-lambda");
          OlapTuple colTuple = colList.getItem(cc);
          if (colSetIteratedTupleToPush) {
            colSetIteratedTuplePushed = context.pushIteratedTuple(colSet, colTuple, colTupleOrdinal++);
          }

          // Each cell tuple combines the current row tuple with the current column tuple.
          OlapTuple iTuple = createCurrentTuple(context, rowTuple, colTuple);
          miniTupleEvaluator.onIteratedTupleEvaluation(context, iTuple);
          lambdaTupleEvaluator.setIteratedTuple(iTuple);
          // A null frame means nothing was pushed, so the pop below is skipped.
          GFTupleEvaluationFrame pushedCurrentTuple = lambdaTupleEvaluator.pushEvaluatedTuple(context, iTuple);

          OlapScalarEntity cell = lambda.executeToScalar(context, miniTupleEvaluator, null);

          // Exactly one calculator call is made per cell, MDX null or not.
          if (cell.isMdxNull()) {
            calc.addNull();
          } else {
            calc.addValue(context, cell);
          }

          if (pushedCurrentTuple != null) {
            context.popEvaluatedTuple(pushedCurrentTuple);
          }

          if (colSetIteratedTuplePushed != null) {
            context.popIteratedTuple(colSetIteratedTuplePushed);
          }
        }
        if (rowSetIteratedTuplePushed != null) {
          context.popIteratedTuple(rowSetIteratedTuplePushed);
        }
      }
    } finally {
      context.setInstrExecListening(listening);
    }
    // Calculated after listening is restored, from the values gathered in the loop.
    return calc.calculate();
  }

  private OlapTuple createCurrentTuple(GFContext context, OlapTuple rowTuple, OlapTuple colTuple) {
    OlapTupleDimensionalityCache cache = context.getTupleDimensionalityCache();
    // Merged in row-then-column order with no tuple filter.
    OlapTuple tuple = OlapTupleFactory.instance(context, cache, null, rowTuple, colTuple);
    return tuple;
  }
}
