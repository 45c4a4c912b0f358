/*
 * Callback applied to an instruction, returning a boolean result.
 */
package rallemex.iccube.olap.eval.instr;

public interface OlapInstrVisitor {
    boolean visit(final OlapInstr instr);
}
