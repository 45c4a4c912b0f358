/*
 * Abstract base for statement instructions that write back into the cube; it fixes requiresFacts
 * to true so every subclass is run with fact data available.
 */
package rallemex.iccube.olap.eval.select;

import rallemex.iccube.olap.eval.instr.OlapInstrExecutionContext;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;

public abstract class OlapWriteBackStatementInstr<CTXT extends OlapInstrExecutionContext> extends OlapStatementInstr<CTXT> {
  public OlapWriteBackStatementInstr(OlapInstrLocationRange range) {
    super(range);
  }

  @Override
  public boolean requiresFacts() {
    return true;
  }
}
