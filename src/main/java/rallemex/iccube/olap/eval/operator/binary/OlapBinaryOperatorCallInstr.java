/*
 * Compiled call of a binary operator on two operand expressions. It owns both operands and sets
 * itself as their parent. Visitors walk left then right. Preparation builds a prepared instruction
 * that carries the operator and both prepared operands.
 */
package rallemex.iccube.olap.eval.operator.binary;

import rallemex.iccube.olap.eval.execinstr.OlapBinaryOperatorPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.operator.common.OlapOperator;
import rallemex.iccube.olap.eval.operator.common.OlapOperatorCallInstr;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;

public class OlapBinaryOperatorCallInstr extends OlapOperatorCallInstr {
    protected final OlapBinaryOperator operator;
    protected final OlapInstr left;
    protected final OlapInstr right;

    public OlapBinaryOperatorCallInstr(OlapInstrLocationRange range, OlapBinaryOperator operator, OlapInstr left, OlapInstr right) {
        super(range);
        this.operator = operator;
        this.left = left;
        // Parent links let each operand reach this call node when walking up the tree.
        this.left.setParent(this);
        this.right = right;
        this.right.setParent(this);
    }

    @Override
    public String typeForError() {
        return "BINARY OPERATOR CALL";
    }

    @Override
    public OlapOperator getOperator() {
        return operator;
    }

    public OlapInstr getLeft() {
        return left;
    }

    public OlapInstr getRight() {
        return right;
    }

    @Override
    public void accept(OlapInstrVisitor v) {
        // Operands are visited only when the visitor accepts this node, left before right.
        if (v.visit(this)) {
            left.accept(v);
            right.accept(v);
        }
    }

    @Override
    protected OlapPreparedInstr doPrepare(IOlapPrepareContext context) {
        // Left is prepared before right, so any changes to the prepare context happen in source
        // order.
        var pLeft = left.prepare(context);
        var pRight = right.prepare(context);
        return new OlapBinaryOperatorPreparedInstr(this, operator, pLeft, pRight);
    }
}
