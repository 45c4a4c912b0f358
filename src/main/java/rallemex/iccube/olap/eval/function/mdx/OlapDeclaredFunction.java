/*
 * Defines an MDX function declared with named, typed parameters and an instruction body. Preparing
 * a call prepares the body once per prepare context through a shared reference. It then builds a
 * call instruction through an overridable overload, which subclasses replace to produce their own
 * prepared instructions. The nested args class exposes the parameter list as names and argument
 * types.
 */
package rallemex.iccube.olap.eval.function.mdx;

import rallemex.iccube.exception.OlapErrorLocation;
import rallemex.iccube.mdx.parser.ast.expression.function.MdxFunctionNativeBodyExpression;
import rallemex.iccube.olap.eval.execinstr.OlapDeclaredFunctionCallPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstrRef;
import rallemex.iccube.olap.eval.function.OlapEntityFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapDeclaredFunction extends OlapEntityFunction {
    private final OlapInstr body;

    public OlapDeclaredFunction(String name, List<OlapDeclaredFunctionParameter> parameters, OlapInstr body) {
        super(name, new OlapDeclaredFunctionArgs(parameters));
        this.body = body;
    }

    public OlapErrorLocation getLocationRange() {
        return body.getLocationRange();
    }

    @Override
    public boolean isDeclared() {
        return true;
    }

    public OlapInstr getBody() {
        return this.body;
    }

    @Override
    protected OlapPreparedInstr doPrepareFunctionCall(IOlapPrepareContext context, OlapFunctionCallInstr callInstr, OlapInstr[] args, OlapPreparedInstr[] pArgs) {
        // The prepared body is shared through the context, keyed by the body instruction, so
        // several calls in one context prepare it only once.
        OlapPreparedInstrRef pBodyRef = context.getReference(body);
        if (pBodyRef == null) {
            // The reference is registered before the body is prepared. A call to this same
            // function met during body preparation therefore finds the existing, still-unfilled
            // reference instead of preparing the body again.
            pBodyRef = context.setReference(body);
            OlapPreparedInstr pBody = this.body.prepare(context);
            pBodyRef.setReferenced(pBody);
        }

        return doPrepareFunctionCall(context, callInstr, args, pArgs, pBodyRef);
    }

    /**
     * Hook that the const and static subclasses override so they can return their own prepared
     * call instruction for the already-prepared body.
     */
    protected OlapPreparedInstr doPrepareFunctionCall(IOlapPrepareContext context, OlapFunctionCallInstr callInstr, OlapInstr[] args, OlapPreparedInstr[] pArgs, OlapPreparedInstrRef pBodyRef) {
        return new OlapDeclaredFunctionCallPreparedInstr(callInstr, args, this, pArgs, pBodyRef);
    }

    public boolean isNativeJava() {
        return this.body.isNativeJava();
    }

    @Nullable
    public MdxFunctionNativeBodyExpression getNativeFunctionSourceCode() {
        return this.body.getNativeFunctionSourceCode();
    }

    /**
     * Builds the argument descriptor from the declared parameters; the argument count equals the
     * list size.
     */
    static class OlapDeclaredFunctionArgs extends OlapFunctionArgs {
        private final List<OlapDeclaredFunctionParameter> parameters;

        public OlapDeclaredFunctionArgs(List<OlapDeclaredFunctionParameter> parameters) {
            super(parameters.size());
            this.parameters = parameters;
        }

        @Override
        public String getName(int pos) {
            // Positions outside the parameter list fall back to the base naming instead of
            // failing.
            if (pos >= 0 && pos < this.parameters.size()) {
                OlapDeclaredFunctionParameter param = this.parameters.get(pos);
                return param.getName();
            }
            return super.getName(pos);
        }

        /**
         * Returns the required type of argument pos.
         *
         * @return type of argument pos
         */
        @Override
        public OlapFunctionArgumentType getType(int pos) {
            // No range check here: pos must be a valid parameter index or List.get throws.
            return parameters.get(pos).getType();
        }

        @Override
        public String toStringForDebugger() {
            StringBuilder sb = new StringBuilder();
            // Joins parameter names with commas, e.g. parameters a and b give "a,b"; an empty list
            // gives "".
            for (int ii = 0; ii < parameters.size(); ii++) {
                OlapDeclaredFunctionParameter parameter = parameters.get(ii);
                if (ii > 0) sb.append(",");
                sb.append(parameter.getName());
            }

            return sb.toString();
        }
    }
}
