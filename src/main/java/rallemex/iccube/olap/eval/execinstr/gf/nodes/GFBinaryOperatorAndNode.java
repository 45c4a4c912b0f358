/*
 * Evaluates a logical AND between two child nodes with short-circuiting: the right operand runs
 * only when the left one is true. MDX null on either side yields FALSE rather than null. An
 * operand that cannot become a scalar, or that becomes a string, goes to the operator's
 * syntax-error handler. So does a left scalar with no truth test.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapBooleanEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapStringEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.operator.binary.OlapBinaryOperator;
import rallemex.iccube.olap.eval.operator.scalar.OlapScalarMissingOperatorException;
import rallemex.iccube.olap.eval.operator.scalar.OlapScalarOperators;

public class GFBinaryOperatorAndNode extends GFBinaryOperatorNode {
    public GFBinaryOperatorAndNode(
            boolean markedForValueEvaluation,
            OlapInstr instr,
            OlapBinaryOperator operator,
            GFNode left,
            GFNode right) {
        super(markedForValueEvaluation, instr, operator, left, right);
    }

    @Override
    protected OlapEntity evaluate(GFContext context, GFTupleEvaluator evaluator) {
        OlapEntity leftV = left.execute(context, evaluator);
        
       	// A null left operand already makes the conjunction FALSE, so the right side is never
       	// executed; for example, NULL AND anything gives FALSE.
       	if (leftV.isMdxNull()) return OlapBooleanEntity.FALSE;
        	
        if (!leftV.isToValueApplicable(context, evaluator)) {
            return operator.onOperatorSyntaxError(context, leftV, null);
        }

        OlapScalarEntity leftS = leftV.toValue(context, evaluator);
        // Strings are rejected here even though they did convert to a scalar value.
        if (leftS instanceof OlapStringEntity) {
            return operator.onOperatorSyntaxError(context, leftV, null);
        }

        // isTrue throws OlapScalarMissingOperatorException when the scalar has no truth test; that
        // case is reported with the same syntax error as a non-scalar operand.
        try {
            // Short-circuit: when the left operand is not true, the right node is never executed,
            // so its errors never surface.
            if (!OlapScalarOperators.isTrue(leftS)) return OlapBooleanEntity.FALSE;
        }
        catch (OlapScalarMissingOperatorException ex) {
            return operator.onOperatorSyntaxError(context, leftV, null);
        }
        
        // The left operand is known to be true here, so the result depends only on the right
        // operand.
        OlapEntity res = doExecuteRight(context, evaluator, leftV);

        return res;
    }

    private OlapEntity doExecuteRight(GFContext context, GFTupleEvaluator cache, OlapEntity lValue) {
        OlapEntity rightV = right.execute(context, cache);
        
        if (rightV.isMdxNull()) return OlapBooleanEntity.FALSE;
    	            		            	
        if (!rightV.isToValueApplicable(context, cache)) {
            // Both operand entities are passed to the error handler, unlike the left-side checks,
            // which pass null for the right.
            return operator.onOperatorSyntaxError(context, lValue, rightV);
        }

        OlapScalarEntity rightS = rightV.toValue(context, cache);
        if (rightS instanceof OlapStringEntity) {
            return operator.onOperatorSyntaxError(context, lValue, rightV);
        }

        if (OlapScalarOperators.isTrue(rightS)) return OlapBooleanEntity.TRUE;
        
        return OlapBooleanEntity.FALSE; // can be NULL (or missing) or FALSE
    }
}
