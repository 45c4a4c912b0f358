/*
 * Implements the MDX IsError function with one argument. Like IsEmpty, asInstr compiles each call
 * into a dedicated OlapIsErrorFunctionCallInstr, and the generic prepare path throws. Direct
 * evaluation only checks that the argument is present and then answers false.
 */
package rallemex.iccube.olap.eval.function.mdx.logical;

import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.function.OlapIsErrorFunctionCallInstr;
import rallemex.iccube.olap.eval.function.OlapScalarEntityFunction;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;

public class OlapIsErrorFunction extends OlapScalarEntityFunction {
    public static final String NAME = "IsError";

    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1) {
        @Override
        public OlapFunctionArgumentType getType(int pos) {
            switch (pos) {
                default:
                    return super.getType(pos);
            }
        }
    };


    public OlapIsErrorFunction() {
        super(NAME, ARGS);
    }


    /**
     * Overrides the base class to report true for this function.
     */
    @Override
    public boolean isUserDefined() {
        return true;
    }


    @Override
    public OlapInstr asInstr(
            OlapCompilationContext context,
            OlapInstrLocationRange location,
            OlapFunctionCallInstr.Notation mdxNotation,
            OlapInstr[] args
    ) {
        // The argument count is checked before args[0] is read, so a call with no arguments fails
        // here instead of with an index error.
        assertArgumentCount(context, args);

        return new OlapIsErrorFunctionCallInstr(
                location,
                mdxNotation,
                this,
                args[0]
        );
    }

    @Override
    public OlapPreparedInstr prepare(IOlapPrepareContext context, OlapFunctionCallInstr callInstr, OlapInstr[] args) {
        // Calls are expected to go through the instruction built by asInstr; this generic prepare
        // path throws instead of evaluating.
        throw new RuntimeException("internal error: inconsistent isError usage");
    }


    @Override
    public OlapScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        // The argument is fetched only so that a missing argument is reported; its value plays no
        // part in the result.
        args.getNonMissingArgEntity(context, 0, "entity");
        // When the argument is present, direct evaluation always returns false, whatever the
        // argument holds.
        return asFalse();
    }

}
