/*
 * Reads one argument of the declared function that is currently being evaluated. At evaluation
 * time the value is looked up in the context by the parameter's index. The call node has already
 * evaluated that value and pushed it with the function-call frame. A missing value becomes an
 * unexpected-error report that names the function and the parameter. The node's dimensionality
 * depends on whether the parameter is declared as a value.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityFactory;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.function.OlapDeclaredFunctionArgumentIdentifierInstr;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.mdx.OlapDeclaredFunctionParameter;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;

import org.jetbrains.annotations.Nullable;

public class GFDeclaredFunctionArgumentReferenceNode extends GFNode {

    /**
     * The parsed reference, used only for its location and drillthrough text.
     */
    private final OlapDeclaredFunctionArgumentIdentifierInstr instr;
    private final String functionName;
    private final OlapDeclaredFunctionParameter parameter;

    public GFDeclaredFunctionArgumentReferenceNode(
            boolean markedForValueEvaluation,
            OlapDeclaredFunctionArgumentIdentifierInstr instr,
            String functionName,
            OlapDeclaredFunctionParameter parameter
    ) {
        // The markedForValueEvaluation argument is ignored and false is always passed up.
        super(false);
        this.instr = instr;
        this.functionName = functionName;
        this.parameter = parameter;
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
    @Nullable
    public OlapTupleDimensionality getTupleDimensionality() {
        // A parameter declared as a value gets the null-entity dimensionality. An untyped or
        // non-value parameter returns null, so its shape is not known until it is evaluated.
        OlapFunctionArgumentType type = parameter.getType();
        if (type != null && type.isValuable()) {
            return OlapTupleDimensionalityFactory.createForNullEntity();
        }
        return null;
    }

    @Override
    protected OlapEntity evaluate(GFContext context, GFTupleEvaluator evaluator) {
        // The lookup uses the parameter's position, not its name, so it relies on the call node
        // storing arguments in declaration order.
        OlapEntity argument = context.lookupDeclaredFunctionArgument(parameter.getIndex());
        if (argument == null) {
            // For a function f with parameter x the message reads "missing function argument :
            // f.x".
            return onExecutionError(context, OlapErrorCode.SELECT_EVAL_UNEXPECTED_ERROR, "missing function argument : " + functionName + "." + parameter.getName());
        }
        return argument;
    }

    @Override
    public String toStringForDebugger() {
        // The debugger shows just the parameter name.
        return parameter.getName();
    }

}
