/*
 * doPrepareFunctionCall picks an execution strategy when the query is prepared. It returns either
 * a lambda-based or an iterator-based prepared instruction, and both are given Callback::new to
 * build the per-evaluation collector. At run time the Callback is set up by initX and then
 * receives one onScalarValue call per kept tuple. Iteration stops at the ordinal reported by
 * stopIterationOrdinal, and onDone returns the collected tuples as the result set. The tuple list
 * lives in an AtomicReference so that initX can replace it once the parallelism and argument count
 * are known.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.collection.OlapITuple;
import rallemex.iccube.collection.OlapITupleList;
import rallemex.iccube.collection.OlapITupleListMT;
import rallemex.iccube.collection.OlapITupleListST;
import rallemex.iccube.configuration.component.properties.OlapFilterProcessingMode;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.OlapIteratorApplyLambdaPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapNonEmptyApplyLambdaPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.executors.GFApplyLambdaCallback;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNonEmptyApplyLambdaNode;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.function.OlapNonScalarEntityFunction;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.lambda.OlapLambdaCallbackMode;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Filters a set of tuples based on the evaluation of an expression that references the cells of the intersection of the set and tuple passed as the
 * optional second argument. The empty cells are removed from the new set returned by the function.
 */
public class OlapNonEmptyFunction extends OlapNonScalarEntityFunction {

  public static final String NAME = "NonEmpty";

  /**
   * Only position 1 is evaluated as a lambda, and position 2 is typed VALUE; all other positions
   * use the base class rules.
   */
  public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1, 3) {
    @Override
    public boolean isLambda(int pos) {
      return pos == 1;
    }

    @Override
    public OlapFunctionArgumentType getType(int pos) {
      if (pos == 2) {
        return OlapFunctionArgumentType.VALUE;
      }
      return super.getType(pos);
    }
  };

  public OlapNonEmptyFunction() {
    this(NAME);
  }

  public OlapNonEmptyFunction(String name) {
    super(name, ARGS);
  }

  @Override
  protected OlapPreparedInstr doPrepareFunctionCall(//
      IOlapPrepareContext context,//
      OlapFunctionCallInstr callInstr,//
      OlapInstr[] args,//
      OlapPreparedInstr[] pArgs) {

    // In this case the limit and mode preparation are skipped entirely, and -1 is passed as the
    // limit.
    if (OlapGFIteratorFunctionUtils.isLambdaWithoutLimit(context)) {
      return new OlapNonEmptyApplyLambdaPreparedInstr(//
          callInstr, //
          args,//
          this,//
          pArgs,//
          Callback::new,//
          -1);//
    }

    // The limit is computed once here and fed both to mode selection and to whichever prepared
    // instruction is built.
    int limitFromContext = prepareLimit(context, callInstr);

    OlapFilterProcessingMode mode = prepareFilterProcessingMode(//
        context,//
        callInstr,//
        limitFromContext,//
        pArgs);

    if (mode == OlapFilterProcessingMode.LAMBDA) {
      return new OlapNonEmptyApplyLambdaPreparedInstr(//
          callInstr,//
          args,//
          this,//
          pArgs,//
          Callback::new,//
          limitFromContext);
    }

    // Both iterator modes share one prepared instruction; the chosen mode value is passed along to
    // it.
    if (mode == OlapFilterProcessingMode.ITERATOR || mode == OlapFilterProcessingMode.ITERATOR_ST) {
      return new OlapIteratorApplyLambdaPreparedInstr(//
          mode,//
          Callback::new,//
          true,//
          callInstr,//
          args,//
          this,//
          pArgs,//
          limitFromContext);
    }

    // Any mode not matched above, including null, ends the preparation with this RuntimeException.
    throw new RuntimeException("internal error : unexpected NonEmpty() processing mode [" + mode + "]");
  }

  private static class Callback extends GFApplyLambdaCallback<GFNonEmptyApplyLambdaNode> {

    /**
     * The list starts as a single-threaded list built from the constructor arguments, and initX
     * may swap it.
     */
    private final AtomicReference<OlapITupleList> nonEmptyTuples;
    /**
     * This is set from the parallel flag in initX and passed to sort in onDone.
     */
    private boolean needsSorting;

    Callback(//
        OlapFunctionCallInstr functionCallInstr, //
        OlapInstr[] functionCallArgInstrs,//
        OlapFunction function,//
        int internalTupleListCount,//
        int limit) {
      super(functionCallInstr, functionCallArgInstrs, function, "logical_expression");
      nonEmptyTuples = new AtomicReference<>(//
          new OlapITupleListST(//
              functionCallInstr
                  .getLocationRange(),//
              functionCallInstr.getFunctionName(), //
              internalTupleListCount, //
              limit));
    }

    @Override
    public OlapLambdaCallbackMode processingMode() {
      // Parallel processing is requested here; whether the run is actually parallel arrives later
      // as the flag in initX.
      return OlapLambdaCallbackMode.PARALLEL;
    }

    @Override
    public void initX(GFContext context, boolean parallel, OlapTupleSet set, GFNonEmptyApplyLambdaNode lambdaArg, GFFunctionArgs args) {

      needsSorting = parallel;

      // The limit is derived using the list built in the constructor, before that list may be
      // replaced below.
      int limit = actualLimitForInitX(context, args, nonEmptyTuples.get());

      // With three arguments, a fresh list is always created: multi-threaded when parallel,
      // single-threaded otherwise. With fewer arguments, only a parallel run replaces the list,
      // and a sequential run keeps the constructor's list.
      if (args.size() == 3) {
        if (parallel) {
          nonEmptyTuples.set(//
              new OlapITupleListMT(//
                  lambdaArg
                      .getLocationRange(),//
                  lambdaArg
                      .getFunctionName(),
                  context.getInternalTupleListCount(),
                  limit));
        } else {
          nonEmptyTuples.set(//
              new OlapITupleListST(//
                  lambdaArg
                      .getLocationRange(),//
                  lambdaArg
                      .getFunctionName(),
                  context.getInternalTupleListCount(),
                  limit));
        }
      } else {
        if (parallel) {
          nonEmptyTuples.set(//
              new OlapITupleListMT(//
                  lambdaArg
                      .getLocationRange(),//
                  lambdaArg
                      .getFunctionName(),
                  context.getInternalTupleListCount(),
                  limit));
        }
      }
    }

    @Override
    public int stopIterationOrdinal() {
      // Early stopping is delegated to the current list, so the limit it was built with decides
      // when iteration ends.
      return nonEmptyTuples.get().stopIterationOrdinal();
    }

    @Override
    public void onScalarValue(GFContext context, int iTupleOrdinal, OlapTuple iTuple, OlapScalarEntity value1, OlapScalarEntity value2) {
      // Only the single-value onScalarValue overload is expected for this function; the two-value
      // form is an internal error.
      throw new RuntimeException("internal error: non-empty function w/ multi-scalar result");
    }

    @Override
    public void onNonScalarValue(GFContext context, int iTupleOrdinal, OlapTuple iTuple, OlapEntity value) {
      throw new RuntimeException("internal error: non-empty function w/ non-scalar result");
    }

    @Override
    public void onScalarValue(GFContext context, int iTupleOrdinal, OlapTuple iTuple, OlapScalarEntity value) {
      // Empty values are not expected to reach this callback, so an MDX null is treated as an
      // internal error rather than skipped.
      if (value.isMdxNull()) {
        throw new RuntimeException("internal error: non-empty function w/ empty result");
      }
      // Each kept tuple is paired with its iteration ordinal before it is added to the list.
      OlapITuple tuple = new OlapITuple(iTuple, iTupleOrdinal);
      nonEmptyTuples.get().add(tuple);
    }

    @Override
    public OlapEntity onDone(GFContext context) {
      // The list is sorted only when needsSorting was set, which happens for a parallel run.
      return nonEmptyTuples.get().sort(needsSorting);
    }
  }

}
