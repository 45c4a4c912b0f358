/*
 * Evaluates a logical OR between two child nodes, running the right operand only when the left one
 * is not true. An MDX null left operand counts as false and goes straight to the right operand,
 * and a null right operand yields FALSE. An operand that cannot become a scalar goes to the
 * operator's syntax-error handler, and so does a left scalar with no truth test.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapBooleanEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.operator.binary.OlapBinaryOperator;
import rallemex.iccube.olap.eval.operator.scalar.OlapScalarMissingOperatorException;
import rallemex.iccube.olap.eval.operator.scalar.OlapScalarOperators;

public class GFBinaryOperatorOrNode extends GFBinaryOperatorNode {
    public GFBinaryOperatorOrNode(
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
        // A null left operand skips the conversion checks. For example, NULL OR TRUE gives TRUE,
        // and NULL OR NULL gives FALSE.
        if (leftV.isMdxNull()) return doExecuteRight(context, evaluator, leftV);
        
        if (!leftV.isToValueApplicable(context, evaluator)) {
            return operator.onOperatorSyntaxError(context, leftV, null);
        }

        OlapScalarEntity leftS = leftV.toValue(context, evaluator);

        try {
            // Short-circuit: a true left operand returns TRUE without executing the right node.
            if (OlapScalarOperators.isTrue(leftS)) return OlapBooleanEntity.TRUE;
        }
        catch (OlapScalarMissingOperatorException ex) {
            return operator.onOperatorSyntaxError(context, leftV, null);
        }
        
        OlapEntity res = doExecuteRight(context, evaluator, leftV);

        return res;
    }

    private OlapEntity doExecuteRight(GFContext context, GFTupleEvaluator cache, OlapEntity lValue) {
        OlapEntity rightV = right.execute(context, cache);
        
        if (rightV.isMdxNull()) return OlapBooleanEntity.FALSE;
        	            		            	
        if (!rightV.isToValueApplicable(context, cache)) {
            // Both operand entities are passed to the error handler; when the left was MDX null,
            // the null entity is what gets passed as the left.
            return operator.onOperatorSyntaxError(context, lValue, rightV);
        }

        OlapScalarEntity rightS = rightV.toValue(context, cache);

        if (OlapScalarOperators.isTrue(rightS)) return OlapBooleanEntity.TRUE;
    	    	
        return OlapBooleanEntity.FALSE; // can be NULL or missing or FALSE
    }
}
