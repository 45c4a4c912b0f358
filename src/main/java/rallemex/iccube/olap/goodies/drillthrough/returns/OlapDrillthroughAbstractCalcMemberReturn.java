/*
 * Base for the CalcMember drillthrough returns, which accept no arguments. Its setup replaces the
 * parent's single-dimension-argument setup with a check that raises
 * DRILLTHROUGH_UNEXPECTED_FUNCTION_ARGUMENT_COUNT whenever any argument is given.
 */
package rallemex.iccube.olap.goodies.drillthrough.returns;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.mdx.parser.ast.expression.drillthrough.MdxDrillthroughFunctionReturnExpression;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;

import java.util.List;

public abstract class OlapDrillthroughAbstractCalcMemberReturn extends OlapDrillthroughFunctionReturn {
    public OlapDrillthroughAbstractCalcMemberReturn(MdxDrillthroughFunctionReturnExpression returnExpression, List<OlapInstr> arguments) {
        super(returnExpression, arguments);
    }

    @Override
    public void setup(OlapEvaluationContext context) {
        // The parent setup is never called, so no attribute instruction runs and dimension stays
        // null. For example, one argument gives an error reporting 1 found and 0 expected.
        if (arguments.size() != 0)
            throw new OlapEvaluationException(
                    getLocationRange(),
                    OlapErrorCode.DRILLTHROUGH_UNEXPECTED_FUNCTION_ARGUMENT_COUNT,
                    arguments.size(),
                    0
            );
    }
}
