/*
 * Maps a UniqueName(...) drillthrough return to a single unique-name processor for the dimension
 * held by the base class. No setup or argument check is overridden here.
 */
package rallemex.iccube.olap.goodies.drillthrough.returns;

import rallemex.iccube.mdx.parser.ast.expression.drillthrough.MdxDrillthroughFunctionReturnExpression;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.goodies.drillthrough.OlapDrillthroughReturnProcessor;
import rallemex.iccube.olap.goodies.drillthrough.processor.OlapDrillthroughUniqueNameReturnProcessor;

import java.util.ArrayList;
import java.util.List;

public class OlapDrillthroughUniqueNameFunctionReturn extends OlapDrillthroughFunctionReturn {
  public static final String NAME = "UniqueName";

  public OlapDrillthroughUniqueNameFunctionReturn(
      MdxDrillthroughFunctionReturnExpression returnExpression, List<OlapInstr> arguments) {
    super(returnExpression, arguments);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public List<OlapDrillthroughReturnProcessor> createProcessors(OlapNameContext nameContext) {
    List<OlapDrillthroughReturnProcessor> processors = new ArrayList<>();
    processors.add(
        new OlapDrillthroughUniqueNameReturnProcessor(
            nameContext, true, getUserDefinedColumnName(), dimension));
    return processors;
  }
}
