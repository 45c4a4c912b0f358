/*
 * Implements the MdxResult tidy post-processor. Its instruction ignores its arguments, marks
 * itself as an MDX result through isMdxResult, and passes the table through unchanged.
 */
package rallemex.iccube.olap.eval.select.tidypostprocessor;

import rallemex.iccube.mdx.parser.ast.expression.function.MdxFunctionArgExpression;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.entity.result.tidy.OlapResTidyTable;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.select.context.OlapSelectStatementExecutionContext;

import java.util.List;

public class OlapMdxResultTidyPostProcessor extends OlapTidyPostProcessor {

  @Override
  public String getName() {
    return "MdxResult";
  }

  /**
   * Returns true like the other two capability checks, so cells on error, truncated results and
   * paging are all reported as handled.
   */
  @Override
  public boolean canHandleCellOnError() {
    return true;
  }

  @Override
  public boolean canHandleTruncatedResult() {
    return true;
  }

  @Override
  public boolean canHandlePaging() {
    return true;
  }

  @Override
  public OlapTidyPostProcessorInstr create(
      OlapCompilationContext context, OlapInstrLocationRange range, int step, boolean addToResult, List<MdxFunctionArgExpression> args
  ) {
    // Neither the compilation context nor args is read; each call builds a fresh instruction from
    // the given range, step and result flag.
    return new OlapTidyPostProcessorInstr(this, range, step, addToResult) {
      @Override
      public boolean isMdxResult() {
        return true;
      }

      @Override
      public OlapResTidyTable doPostProcess(OlapSelectStatementExecutionContext sContext, OlapResTidyTable table) {
        return table;
      }
    };
  }
}
