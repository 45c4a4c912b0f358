/*
 * Base for a compiled post-processing step. It keeps the processor that created it, the source
 * range, the step number and whether its output is added to the result, and it passes name and
 * capability queries on to that processor. Callers run it through postProcess, which calls the
 * subclass's doPostProcess and turns failures into evaluation errors located at the step's range.
 */
package rallemex.iccube.olap.eval.select.tidypostprocessor;

import rallemex.iccube.exception.OlapError;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.result.tidy.OlapResTidyTable;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.select.context.OlapSelectStatementExecutionContext;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.io.Serializable;

public abstract class OlapTidyPostProcessorInstr {
  private final OlapTidyPostProcessor meta;
  private final OlapInstrLocationRange range;
  private final int step;
  private final boolean addToResult;

  public OlapTidyPostProcessorInstr(
      OlapTidyPostProcessor meta,
      OlapInstrLocationRange range,
      int step,
      boolean addToResult) {
    this.meta = meta;
    this.range = range;
    this.step = step;
    this.addToResult = addToResult;
  }

  public OlapInstrLocationRange getRange() {
    return range;
  }

  public int getStep() {
    return step;
  }

  public boolean isMdxResult() {
    return false;
  }

  public boolean isAddToResult() {
    return addToResult;
  }

  public Serializable getName() {
    return meta.getName();
  }

  public boolean canHandleCellOnError() {
    return meta.canHandleCellOnError();
  }

  public boolean canHandleTruncatedResult() {
    return meta.canHandleTruncatedResult();
  }

  public boolean canHandlePaging() {
    return meta.canHandlePaging();
  }

  /**
   * OlapEvaluationException passes through unchanged, so errors already built with createError
   * keep their code and message. Any other runtime exception is logged and wrapped as
   * TIDY_POST_PROCESSOR_ERROR with the processor name and the exception's toString, for example
   * java.lang.ArithmeticException: / by zero.
   */
  public final OlapResTidyTable postProcess(
      OlapSelectStatementExecutionContext sContext, OlapResTidyTable table) {
    try {
      return this.doPostProcess(sContext, table);
    } catch (OlapEvaluationException exception) {
      throw exception;
    } catch (RuntimeException exception) {
      OlapLoggers.MDX_EVALUATION.error("[MDX POST_PROCESSING]", exception);

      throw new OlapEvaluationException(
          exception,
          new OlapError(
                  this.getRange(),
                  OlapErrorCode.TIDY_POST_PROCESSOR_ERROR,
                  this.getName(),
                  exception.toString()));
    }
  }

  protected abstract OlapResTidyTable doPostProcess(
      OlapSelectStatementExecutionContext sContext, OlapResTidyTable table);

  /**
   * Returns the error instead of throwing it, so callers write throw createError(...); the error
   * is located at this instruction's range.
   */
  public OlapEvaluationException createError(OlapErrorCode code, Serializable... params) {
    return new OlapEvaluationException(this.getRange(), code, params);
  }
}
