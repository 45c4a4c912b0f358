/*
 * Drillthrough return registered under the function name CalcMemberName. It takes no arguments,
 * which the inherited setup checks, and yields a single
 * OlapDrillthroughCalcMemberNameReturnProcessor.
 */
package rallemex.iccube.olap.goodies.drillthrough.returns;

import rallemex.iccube.mdx.parser.ast.expression.drillthrough.MdxDrillthroughFunctionReturnExpression;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.goodies.drillthrough.OlapDrillthroughReturnProcessor;
import rallemex.iccube.olap.goodies.drillthrough.processor.OlapDrillthroughCalcMemberNameReturnProcessor;

import java.util.ArrayList;
import java.util.List;

public class OlapDrillthroughCalcMemberNameReturn extends OlapDrillthroughAbstractCalcMemberReturn {
    /**
     * Registry key read reflectively by OlapDrillthroughFunctionReturn's static block, so the
     * field must keep this exact name and stay static.
     */
    public static final String NAME = "CalcMemberName";

    public OlapDrillthroughCalcMemberNameReturn(MdxDrillthroughFunctionReturnExpression returnExpression, List<OlapInstr> arguments) {
        super(returnExpression, arguments);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public List<OlapDrillthroughReturnProcessor> createProcessors(OlapNameContext nameContext) {
        List<OlapDrillthroughReturnProcessor> processors = new ArrayList<>();
        // One processor, flagged as specified in the request and carrying the user-defined column
        // name. Compare CalcMember, which adds a tuple processor after this one.
        processors.add(new OlapDrillthroughCalcMemberNameReturnProcessor(nameContext, true, getUserDefinedColumnName()));
        return processors;
    }
}
