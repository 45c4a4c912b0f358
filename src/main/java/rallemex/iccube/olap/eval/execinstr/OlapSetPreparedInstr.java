/*
 * Base for prepared set instructions; the constructor accepts only an OlapSetInstr, stored as a
 * plain OlapInstr.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.set.OlapSetInstr;

public abstract class OlapSetPreparedInstr extends OlapPreparedInstr<OlapInstr> {
    public OlapSetPreparedInstr(OlapSetInstr instr) {
        super(instr);
    }
}
