/*
 * Instruction node for a unary operator applied to one operand instruction. It links the operand
 * back to itself as parent and lets visitors descend into the operand. At prepare time it hands a
 * numeric literal operand to the literal itself; any other operand is wrapped in a prepared unary
 * operator instruction.
 */
package rallemex.iccube.olap.eval.operator.unary;

import rallemex.iccube.olap.eval.execinstr.OlapLiteralPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapUnaryOperatorPreparedInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.operator.common.OlapOperator;
import rallemex.iccube.olap.eval.operator.common.OlapOperatorCallInstr;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;

public class OlapUnaryOperatorCallInstr extends OlapOperatorCallInstr {

    private final OlapUnaryOperator operator;

    private OlapInstr operand;

    public OlapUnaryOperatorCallInstr(OlapInstrLocationRange range, OlapUnaryOperator operator, OlapInstr operand) {
        super(range);
        this.operator = operator;
        setupOperand(operand);
    }

    @Override
    public String typeForError() {
        return "UNARY OPERATOR CALL";
    }

    /**
     * Sets the parent link so the operand can reach this call node. The constructor calls it once,
     * and the operand must be non-null because setParent is called on it.
     */
    private void setupOperand(OlapInstr instr) {
        this.operand = instr;
        this.operand.setParent(this);
    }

    @Override
    public OlapOperator getOperator() {
        return operator;
    }

    @Override
    public void accept(OlapInstrVisitor visitor) {
        // A false return from visit skips the whole operand subtree.
        if (visitor.visit(this)) {
            operand.accept(visitor);
        }
    }

    @Override
    protected OlapPreparedInstr doPrepare(IOlapPrepareContext context) {
        var pOperand = operand.prepare(context);
        // A numeric literal operand, such as a prepared 5 under unary minus, is passed to the
        // literal's asUnaryOperation with this operator, so no prepared operator node is built for
        // it.
        if (pOperand instanceof OlapLiteralPreparedInstr pLiteral && pLiteral.isNumeric()) {
            return pLiteral.asUnaryOperation(operator);
        }
        return new OlapUnaryOperatorPreparedInstr(this, operator, pOperand);
    }

}
