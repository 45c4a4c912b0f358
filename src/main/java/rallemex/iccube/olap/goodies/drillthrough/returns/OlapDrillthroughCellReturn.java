/*
 * Drillthrough return registered as Cell. It accepts no arguments and produces one
 * OlapDrillthroughCellReturnProcessor. It extends OlapDrillthroughFunctionReturn directly and
 * carries its own zero-argument check, the same one the CalcMember base uses.
 */
package rallemex.iccube.olap.goodies.drillthrough.returns;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.mdx.parser.ast.expression.drillthrough.MdxDrillthroughFunctionReturnExpression;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;
import rallemex.iccube.olap.goodies.drillthrough.OlapDrillthroughReturnProcessor;
import rallemex.iccube.olap.goodies.drillthrough.processor.OlapDrillthroughCellReturnProcessor;

import java.util.ArrayList;
import java.util.List;

public class OlapDrillthroughCellReturn extends OlapDrillthroughFunctionReturn {
    /**
     * Registry key read by reflection in OlapDrillthroughFunctionReturn's static block; it must
     * stay a static String named NAME.
     */
    public static final String NAME = "Cell";

    public OlapDrillthroughCellReturn(MdxDrillthroughFunctionReturnExpression returnExpression, List<OlapInstr> arguments) {
        super(returnExpression, arguments);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void setup(OlapEvaluationContext context) {
        // Overrides the parent setup so that no dimension argument is resolved. For example, two
        // arguments raise an error reporting 2 found and 0 expected.
        if (arguments.size() != 0)
            throw new OlapEvaluationException(
                    getLocationRange(),
                    OlapErrorCode.DRILLTHROUGH_UNEXPECTED_FUNCTION_ARGUMENT_COUNT,
                    arguments.size(),
                    0
            );
    }

    @Override
    public List<OlapDrillthroughReturnProcessor> createProcessors(OlapNameContext nameContext) {
        List<OlapDrillthroughReturnProcessor> processors = new ArrayList<>();
        // A single processor, flagged as specified in the request and carrying the user-defined
        // column name.
        processors.add(new OlapDrillthroughCellReturnProcessor(nameContext, true, getUserDefinedColumnName()));
        return processors;
    }
}
