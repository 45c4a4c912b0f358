/*
 * Turns a function name into a function value at evaluation time. evaluate looks the name up in
 * the context and wraps the found function in an OlapFunctionEntity, or reports an
 * unresolved-function execution error. Because the lookup happens on each evaluation, the result
 * depends on which functions the context knows at that moment.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.lambda.OlapFunctionEntity;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityFactory;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionIdentifierInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;

import org.jetbrains.annotations.Nullable;

public class GFFunctionIdentifierNode extends GFNode {
    private final OlapFunctionIdentifierInstr instr;
    private final String name;


    public GFFunctionIdentifierNode(boolean markedForValueEvaluation, OlapFunctionIdentifierInstr instr, String name) {
        super(false);
        this.instr = instr;
        this.name = name;
    }


    @Override
    public OlapInstrLocationRange getLocationRange() {
        return instr.getLocationRange();
    }


    @Override
    public String getMdxForDrillthrough() {
        return instr.getMdxForDrillthrough();
    }


    @Override
    public boolean isConstrainedEnabled() {
        return false;
    }


    @Override
    public @Nullable OlapTupleDimensionality getTupleDimensionality() {
        // The dimensionality built for a null entity is reported, whatever function the name later
        // resolves to.
        return OlapTupleDimensionalityFactory.createForNullEntity();
    }

    @Override
    protected OlapEntity evaluate(GFContext context, GFTupleEvaluator evaluator) {
        OlapFunction function = context.lookupFunction(name);
        // A null lookup goes through onExecutionError with MDX_FUNCTION_UNRESOLVED and the name,
        // and that result is returned in place of a function entity.
        if (function == null) {
            return onExecutionError(context, OlapErrorCode.MDX_FUNCTION_UNRESOLVED, name);
        } else {
            return new OlapFunctionEntity(function);
        }
    }


    @Override
    public String toStringForDebugger() {
        return name;
    }


    @Override
    public String toString() {
        return name;
    }
}
