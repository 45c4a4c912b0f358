/*
 * Abstract base for conditional prepared instructions that only forwards the instruction to its
 * parent.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.eval.instr.OlapInstr;

public abstract class OlapConditionalPreparedInstr<T extends OlapInstr>
    extends OlapPreparedInstr<T> {
  public OlapConditionalPreparedInstr (T instr) {
    super (instr);
  }
}
