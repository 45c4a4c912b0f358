/*
 * Drillthrough return registered under the function name CalcMemberTuple. It takes no arguments,
 * which the inherited setup checks, and yields a single
 * OlapDrillthroughCalcMemberTupleReturnProcessor.
 */
package rallemex.iccube.olap.goodies.drillthrough.returns;

import rallemex.iccube.mdx.parser.ast.expression.drillthrough.MdxDrillthroughFunctionReturnExpression;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.goodies.drillthrough.OlapDrillthroughReturnProcessor;
import rallemex.iccube.olap.goodies.drillthrough.processor.OlapDrillthroughCalcMemberTupleReturnProcessor;

import java.util.ArrayList;
import java.util.List;

public class OlapDrillthroughCalcMemberTupleReturn extends OlapDrillthroughAbstractCalcMemberReturn {
    /**
     * Lookup key read by reflection in OlapDrillthroughFunctionReturn's registry, so renaming or
     * removing this field makes class initialization fail there.
     */
    public static final String NAME = "CalcMemberTuple";

    public OlapDrillthroughCalcMemberTupleReturn(MdxDrillthroughFunctionReturnExpression returnExpression, List<OlapInstr> arguments) {
        super(returnExpression, arguments);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public List<OlapDrillthroughReturnProcessor> createProcessors(OlapNameContext nameContext) {
        List<OlapDrillthroughReturnProcessor> processors = new ArrayList<>();
        // Single processor, flagged true for specified in the request, with the user-defined
        // column name. This is the second half of the pair that CalcMember builds.
        processors.add(new OlapDrillthroughCalcMemberTupleReturnProcessor(nameContext, true, getUserDefinedColumnName()));
        return processors;
    }
}
