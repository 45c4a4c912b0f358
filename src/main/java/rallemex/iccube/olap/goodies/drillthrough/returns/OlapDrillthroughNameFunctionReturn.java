/*
 * Maps a Name(...) drillthrough return to a single name processor bound to the dimension held by
 * the base class, labelled with the user-defined column name.
 */
package rallemex.iccube.olap.goodies.drillthrough.returns;

import rallemex.iccube.mdx.parser.ast.expression.drillthrough.MdxDrillthroughFunctionReturnExpression;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.goodies.drillthrough.OlapDrillthroughReturnProcessor;
import rallemex.iccube.olap.goodies.drillthrough.processor.OlapDrillthroughNameReturnProcessor;

import java.util.ArrayList;
import java.util.List;

public class OlapDrillthroughNameFunctionReturn extends OlapDrillthroughFunctionReturn {
  public static final String NAME = "Name";

  public OlapDrillthroughNameFunctionReturn(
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
    // A fresh one-element list is built on each call. The processor gets the same two true flags
    // the Key return passes, plus the dimension as it stands at call time.
    processors.add(
        new OlapDrillthroughNameReturnProcessor(
            nameContext, true, getUserDefinedColumnName(), true, dimension));
    return processors;
  }
}
