/*
 * Drillthrough return registered as CalcMember. It takes no arguments and expands into two
 * processors, a name processor followed by a tuple processor, which share the same name context,
 * request flag and user-defined name. The public static factory builds the same pair for any
 * request flag.
 */
package rallemex.iccube.olap.goodies.drillthrough.returns;

import rallemex.iccube.mdx.parser.ast.expression.drillthrough.MdxDrillthroughFunctionReturnExpression;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.goodies.drillthrough.OlapDrillthroughReturnProcessor;
import rallemex.iccube.olap.goodies.drillthrough.processor.OlapDrillthroughCalcMemberNameReturnProcessor;
import rallemex.iccube.olap.goodies.drillthrough.processor.OlapDrillthroughCalcMemberTupleReturnProcessor;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapDrillthroughCalcMemberReturn extends OlapDrillthroughAbstractCalcMemberReturn {
    public static final String NAME = "CalcMember";

    public OlapDrillthroughCalcMemberReturn(MdxDrillthroughFunctionReturnExpression returnExpression, List<OlapInstr> arguments) {
        super(returnExpression, arguments);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public List<OlapDrillthroughReturnProcessor> createProcessors(OlapNameContext nameContext) {
        // Delegates to the static factory with specifiedInRequest set to true, since this return
        // was written in the request itself.
        return createProcessors(nameContext, true, getUserDefinedColumnName());
    }

    /**
     * Returns a new list in a fixed order, name processor first and tuple processor second.
     * Passing false for specifiedInRequest builds the same pair flagged as not requested.
     */
    public static List<OlapDrillthroughReturnProcessor> createProcessors(
            OlapNameContext nameContext, boolean specifiedInRequest, @Nullable String userDefinedName
    ) {
        List<OlapDrillthroughReturnProcessor> processors = new ArrayList<>();
        processors.add(new OlapDrillthroughCalcMemberNameReturnProcessor(nameContext, specifiedInRequest, userDefinedName));
        processors.add(new OlapDrillthroughCalcMemberTupleReturnProcessor(nameContext, specifiedInRequest, userDefinedName));
        return processors;
    }
}
