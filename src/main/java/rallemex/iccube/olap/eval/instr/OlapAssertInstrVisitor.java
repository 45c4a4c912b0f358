/*
 * Checks parent links in an instruction tree: every visited instruction except the given top-level
 * one must have a parent, or a programming exception is thrown.
 */
package rallemex.iccube.olap.eval.instr;

import rallemex.common.exception.programming.CdProgrammingException;

public class OlapAssertInstrVisitor implements OlapInstrVisitor {
    private final OlapInstr topLevel;

    public OlapAssertInstrVisitor(final OlapInstr topLevel) {
        this.topLevel = topLevel;
    }

    public boolean visit(final OlapInstr instr) {
        doAssert(instr);
        return true;
    }

    private void doAssert(final OlapInstr instr) {
        // Identity comparison, so only that exact root object may lack a parent.
        if ((instr != topLevel) && (instr.getParent() == null)) {
            throw new CdProgrammingException("Missing parent in instruction [" + instr.getClass().getName() + "]!");
        }
    }
}
