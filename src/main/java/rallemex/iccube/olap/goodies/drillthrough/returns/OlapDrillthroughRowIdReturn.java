/*
 * Handles RowId(), a drillthrough return that takes no arguments and yields one row-id column.
 * setup only checks that no arguments were given. createProcessors returns a new one-element list
 * holding a row-id processor built from the name context and the user-defined column name.
 */
package rallemex.iccube.olap.goodies.drillthrough.returns;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.mdx.parser.ast.expression.drillthrough.MdxDrillthroughFunctionReturnExpression;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;
import rallemex.iccube.olap.goodies.drillthrough.OlapDrillthroughReturnProcessor;
import rallemex.iccube.olap.goodies.drillthrough.processor.OlapDrillthroughRowIdReturnProcessor;

import java.util.ArrayList;
import java.util.List;

public class OlapDrillthroughRowIdReturn extends OlapDrillthroughFunctionReturn {
  public static final String NAME = "RowId";

  public OlapDrillthroughRowIdReturn(
      MdxDrillthroughFunctionReturnExpression returnExpression, List<OlapInstr> arguments) {
    super(returnExpression, arguments);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public void setup(OlapEvaluationContext context) {
    // Any argument fails. RowId(x) reports 1 argument given against the 0 expected.
    if (arguments.size() == 0) return;
    throw new OlapEvaluationException(
        getLocationRange(),
        OlapErrorCode.DRILLTHROUGH_UNEXPECTED_FUNCTION_ARGUMENT_COUNT,
        arguments.size(),
        0);
  }

  @Override
  public List<OlapDrillthroughReturnProcessor> createProcessors(OlapNameContext nameContext) {
    List<OlapDrillthroughReturnProcessor> processors = new ArrayList<>();
    processors.add(
            new OlapDrillthroughRowIdReturnProcessor(nameContext, true, getUserDefinedColumnName()));
    return processors;
  }
}
