/*
 * Describes one named tidy post-processor. Its create method compiles the call's arguments into an
 * instruction for a given step, and the capability flags, false unless a subclass overrides them,
 * tell callers whether it accepts results with cell errors, truncated results or paging.
 */
package rallemex.iccube.olap.eval.select.tidypostprocessor;

import rallemex.iccube.mdx.parser.ast.expression.function.MdxFunctionArgExpression;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;

import java.util.List;

public abstract class OlapTidyPostProcessor {
  public abstract String getName();

  public boolean canHandleCellOnError() {
    return false;
  }

  public boolean canHandleTruncatedResult() {
    return false;
  }

  public boolean canHandlePaging() {
    return false;
  }

  public abstract OlapTidyPostProcessorInstr create(
      OlapCompilationContext context,
      OlapInstrLocationRange range,
      int step,
      boolean addToResult,
      List<MdxFunctionArgExpression> args);
}
