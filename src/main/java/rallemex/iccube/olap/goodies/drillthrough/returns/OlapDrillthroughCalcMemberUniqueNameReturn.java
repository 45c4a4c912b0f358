/*
 * Drillthrough return registered under the function name CalcMemberUniqueName. It takes no
 * arguments, which the inherited setup checks, and yields a single
 * OlapDrillthroughCalcMemberUniqueNameReturnProcessor.
 */
package rallemex.iccube.olap.goodies.drillthrough.returns;

import rallemex.iccube.mdx.parser.ast.expression.drillthrough.MdxDrillthroughFunctionReturnExpression;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.goodies.drillthrough.OlapDrillthroughReturnProcessor;
import rallemex.iccube.olap.goodies.drillthrough.processor.OlapDrillthroughCalcMemberUniqueNameReturnProcessor;

import java.util.ArrayList;
import java.util.List;

public class OlapDrillthroughCalcMemberUniqueNameReturn extends OlapDrillthroughAbstractCalcMemberReturn {
    /**
     * Registry key that OlapDrillthroughFunctionReturn reads by reflection, so it must remain a
     * static String field called NAME on this class.
     */
    public static final String NAME = "CalcMemberUniqueName";

    public OlapDrillthroughCalcMemberUniqueNameReturn(MdxDrillthroughFunctionReturnExpression returnExpression, List<OlapInstr> arguments) {
        super(returnExpression, arguments);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public List<OlapDrillthroughReturnProcessor> createProcessors(OlapNameContext nameContext) {
        List<OlapDrillthroughReturnProcessor> processors = new ArrayList<>();
        // One processor, with true meaning the column was specified in the request and the
        // user-defined column name passed along unchanged.
        processors.add(new OlapDrillthroughCalcMemberUniqueNameReturnProcessor(nameContext, true, getUserDefinedColumnName()));
        return processors;
    }
}
