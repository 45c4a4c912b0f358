/*
 * Drillthrough return registered under the function name CalcMemberInstr. It takes no arguments,
 * which the inherited setup checks, and yields a single
 * OlapDrillthroughCalcMemberInstrReturnProcessor.
 */
package rallemex.iccube.olap.goodies.drillthrough.returns;

import rallemex.iccube.mdx.parser.ast.expression.drillthrough.MdxDrillthroughFunctionReturnExpression;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.goodies.drillthrough.OlapDrillthroughReturnProcessor;
import rallemex.iccube.olap.goodies.drillthrough.processor.OlapDrillthroughCalcMemberInstrReturnProcessor;

import java.util.ArrayList;
import java.util.List;

public class OlapDrillthroughCalcMemberInstrReturn extends OlapDrillthroughAbstractCalcMemberReturn {
    /**
     * OlapDrillthroughFunctionReturn's registry reads this field through reflection as its lookup
     * key, so it must stay a static String named NAME.
     */
    public static final String NAME = "CalcMemberInstr";

    public OlapDrillthroughCalcMemberInstrReturn(MdxDrillthroughFunctionReturnExpression returnExpression, List<OlapInstr> arguments) {
        super(returnExpression, arguments);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public List<OlapDrillthroughReturnProcessor> createProcessors(OlapNameContext nameContext) {
        List<OlapDrillthroughReturnProcessor> processors = new ArrayList<>();
        // Passing true marks the column as specified in the request, and the user-defined column
        // name is handed to the processor unchanged.
        processors.add(new OlapDrillthroughCalcMemberInstrReturnProcessor(nameContext, true, getUserDefinedColumnName()));
        return processors;
    }
}
