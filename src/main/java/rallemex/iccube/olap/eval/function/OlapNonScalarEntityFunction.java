package rallemex.iccube.olap.eval.function;

import rallemex.iccube.collection.OlapITupleList;
import rallemex.iccube.configuration.component.properties.OlapFilterProcessingMode;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.eval.execinstr.OlapLiteralPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFTopLevelAxisEvalContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.select.OlapAxisInstr;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.iccube.olap.loggers.OlapLoggers;

/**
 * base class of non scalar function: functions whose result cannot be represented as a number, a boolean, or a string
 */
public abstract class OlapNonScalarEntityFunction extends OlapFunction {

  protected OlapNonScalarEntityFunction(String name, OlapFunctionArgs argsInfo) {
    super(name, argsInfo);
  }

  @Override
  public boolean isScalar() {
    return false;
  }

  @Override
  public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
    // Non-scalar functions must not be evaluated through this scalar-cluster path, and reaching it
    // is reported as an internal error.
    throw new RuntimeException("internal error: inconsistent function [" + name + "] evaluation");
  }

  /**
   * compute the tuples limit (if any) for a non scalar function call, either by trying to prepare it from the context
   * (outer function), whenever possible, or by checking if we are evaluating the function for tidy level.
   */
  public static int prepareLimit(IOlapPrepareContext context, OlapFunctionCallInstr callInstr) {
    // -1 means "no limit" throughout. The outer-function limit wins over the tidy-table limit.
    int limitFromOuterFunction = prepareLimitFromOuterFunction(callInstr);
    if (limitFromOuterFunction != -1) {
      OlapLoggers.MDX_EVALUATION.debug("[mdx] %s prepared limit from outer function : %s ".formatted(
          callInstr.getFunctionName(), limitFromOuterFunction));
      return limitFromOuterFunction;
    }
    int limitFromTidyTable = prepareLimitFromTidyTable(context, callInstr);
    if (limitFromTidyTable != -1) {
      OlapLoggers.MDX_EVALUATION.debug("[mdx] %s prepared limit from tidy table : %s ".formatted(
          callInstr.getFunctionName(), limitFromTidyTable));
    }
    return limitFromTidyTable;
  }

  private static int prepareLimitFromOuterFunction(OlapFunctionCallInstr callInstr) {
    int limit = -1;
    OlapInstr parent = callInstr.getParent();
    if (parent instanceof OlapFunctionCallInstr parentFC) {
      // Only a function call parent can pass down its lambda limit. Any other parent, or none,
      // leaves -1.
      limit = parentFC.getLambdaLimit();
    }
    return limit;
  }

  private static int prepareLimitFromTidyTable(IOlapPrepareContext context, OlapFunctionCallInstr callInstr) {
    // a call placed directly on a non-first axis without NON EMPTY is limited when evaluating for a tidy table
    if (context instanceof GFTopLevelAxisEvalContext aContext && aContext.getAxisNumber() > 0) {
      OlapInstr pInstr = callInstr.getParent();
      if (pInstr instanceof OlapAxisInstr aInstr && !aInstr.hasNonEmptyKeyword()) {
        OlapMdxStatementExecutionContext sContext = aContext.getStatementExecutionContext();
        if (sContext.isForTidyEvaluation()) {
          // This is the row cap of the tidy evaluation, applied only when the statement is
          // evaluated for a tidy table.
          return sContext.getTidyMaxRowCount();
        }
      }
    }
    return -1;
  }

  /**
   * compute the actual limit of a non-scalar function needing to evaluate a lambda.
   *
   * <p>
   * two mechanisms limit the evaluation : the limit coming from the invocation arguments (third argument),
   * and the limit of the tuple list.
   */
  public static int actualLimitForInitX(GFContext context, GFFunctionArgs args, OlapITupleList tuples) {
    int limitFromContext = tuples.limit();
    // The third argument is an explicit limit. For example, a tuple list limit of 100 and an
    // argument of 20 give 20, while -1 and 20 also give 20.
    int limitFromArgs = (args.size() == 3) ? args.toNumeric(context, 2).intValue() : -1;
    int limit = actualLimit(limitFromContext, limitFromArgs);
    OlapLoggers.MDX_EVALUATION.debug(
        "[mdx] %s() actual limit (lambda-evaluation) : %d [context:%d] [args:%d]"
            .formatted(args.getFunction().getName(), limit, limitFromContext, limitFromArgs)
    );
    return limit;
  }

  /**
   * returns -1 when both limits are -1, otherwise the smallest of the limits that are not -1.
   */
  public static int actualLimit(int limit1, int limit2) {
    // -1 stands for no limit on either side. Any other value, 0 included, counts as a real limit,
    // so -1 and 0 give 0.
    if (limit1 == -1 && limit2 == -1) {
      return -1;
    }
    if (limit1 == -1) {
      return limit2;
    }
    if (limit2 == -1) {
      return limit1;
    }
    return Math.min(limit1, limit2);
  }

  /**
   * applies heuristics, unless the mode is overridden or already lambda, in order to compute the
   * actually applied filter processing mode.
   */
  protected static OlapFilterProcessingMode prepareFilterProcessingMode(IOlapPrepareContext context,
      OlapFunctionCallInstr callInstr,
      int limitFromContext,
      OlapPreparedInstr[] pArgs) {
    try {
      // check overridden
      OlapProperties props = context.getRequestProperties();
      // An overridden mode is returned as is, before any heuristic.
      OlapFilterProcessingMode modeO = props.getMdxEvalFilterProcessingModeAsOverridden();
      if (modeO != null) {
        return modeO;
      }
      // check lambda
      OlapFilterProcessingMode mode = props.getMdxEvalFilterProcessingMode();
      if (mode == OlapFilterProcessingMode.LAMBDA) {
        return mode;
      }
      // check limit from context
      if (limitFromContext >= 0) {
        return OlapFilterProcessingMode.LAMBDA;
      }
      // check explicit 3rd arg
      if (pArgs != null && pArgs.length >= 3) {
        OlapPreparedInstr limit = pArgs[2];
        // Only a numeric literal limit is known at prepare time. A computed third argument falls
        // through to the size heuristic.
        if (limit instanceof OlapLiteralPreparedInstr literal && literal.isNumeric()) {
          return OlapFilterProcessingMode.LAMBDA;
        }
      }
      if (pArgs == null || pArgs.length < 1) {
        // Don't know on which set we work, assume that it is worse to filter
        return mode;
      }
      OlapPreparedInstr set = pArgs[0];
      if (set == null) {
        // Don't know on which set we work, assume that it is worse to filter
        return mode;
      }
      // prefer lambda if the estimated size is "ok"
      Long size = set.getSetFastEstimatedSize();
      // A size that does not fit in an int cannot be compared with the int threshold below.
      if (size == null || size > Integer.MAX_VALUE) {
        // Don't know the estimated size, assume that it is worse to filter
        return mode;
      }
      // For example, with a threshold of 1000, an estimated size of 800 picks lambda and 1200
      // keeps the configured mode.
      int lambdaMaxTupleCount = context.getInternalTupleListCount();
      if (size > lambdaMaxTupleCount) {
        return mode;
      }
      return OlapFilterProcessingMode.LAMBDA;
    } catch (RuntimeException ex) {
      // never impact evaluation : computing prepared instr must never impact resolution.
      OlapLoggers.MDX_EVALUATION.error("[mdx] %s() could not prepare filter processing mode"
          .formatted(callInstr.getFunctionName()), ex);
      // Falls back to the configured mode without the override, since the failure may have come
      // from reading properties.
      OlapProperties props = context.getRequestProperties();
      OlapFilterProcessingMode mode = props.getMdxEvalFilterProcessingMode();
      return mode;
    }
  }

}
