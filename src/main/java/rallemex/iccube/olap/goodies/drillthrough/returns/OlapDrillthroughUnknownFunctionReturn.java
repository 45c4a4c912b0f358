/*
 * Represents a drillthrough return function whose name is not recognised. setup always fails with
 * an unknown-function error carrying that name. createProcessors still yields one processor built
 * from the name context alone.
 */
package rallemex.iccube.olap.goodies.drillthrough.returns;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.mdx.parser.ast.expression.drillthrough.MdxDrillthroughFunctionReturnExpression;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;
import rallemex.iccube.olap.goodies.drillthrough.OlapDrillthroughReturnProcessor;
import rallemex.iccube.olap.goodies.drillthrough.processor.OlapDrillthroughUnknownFunctionReturnProcessor;

import java.util.ArrayList;
import java.util.List;

public class OlapDrillthroughUnknownFunctionReturn extends OlapDrillthroughFunctionReturn {
  public OlapDrillthroughUnknownFunctionReturn(
      MdxDrillthroughFunctionReturnExpression returnExpression, List<OlapInstr> arguments) {
    super(returnExpression, arguments);
  }

  @Override
  public String getName() {
    // There is no fixed NAME constant here, so the error shows the name as written in the parsed
    // expression.
    return myReturnExpression.getName();
  }

  @Override
  public void setup(OlapEvaluationContext context) {
    // Throws whatever the argument count is, so the arguments are never checked or evaluated.
    throw new OlapEvaluationException(
        getLocationRange(), OlapErrorCode.DRILLTHROUGH_UNKNOWN_RETURN_FUNCTION, getName());
  }

  @Override
  public List<OlapDrillthroughReturnProcessor> createProcessors(OlapNameContext nameContext) {
    List<OlapDrillthroughReturnProcessor> processors = new ArrayList<>();
    // The result is still a one-element list even though setup never succeeds for this return.
    processors.add(new OlapDrillthroughUnknownFunctionReturnProcessor(nameContext));
    return processors;
  }
}
