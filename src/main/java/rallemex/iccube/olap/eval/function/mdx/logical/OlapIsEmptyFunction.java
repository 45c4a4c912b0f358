/*
 * Implements the MDX IsEmpty function. At compile time, asInstr turns each call into a dedicated
 * OlapIsEmptyFunctionCallInstr, and the generic prepare path throws if it is reached. When
 * evaluated directly, the argument is first tried as a tuple, whose cell value is checked for
 * emptiness. Next it is tried as a scalar value, and last as a raw entity, where only the MDX null
 * counts as empty.
 */
package rallemex.iccube.olap.eval.function.mdx.logical;

import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.function.OlapIsEmptyFunctionCallInstr;
import rallemex.iccube.olap.eval.function.OlapScalarEntityFunction;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;

public class OlapIsEmptyFunction extends OlapScalarEntityFunction {
    public static final String NAME = "IsEmpty";

    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1) {
        @Override
        public OlapFunctionArgumentType getType(int pos) {
            switch (pos) {
                default:
                    return super.getType(pos);
            }
        }
    };


    public OlapIsEmptyFunction() {
        super(NAME, ARGS);
    }


    @Override
    public OlapInstr asInstr(
            OlapCompilationContext context,
            OlapInstrLocationRange location,
            OlapFunctionCallInstr.Notation mdxNotation,
            OlapInstr[] args
    ) {
        // The count is checked before args[0] is read, so a call with no arguments fails here
        // rather than with an array index error.
        assertArgumentCount(context, args);

        return new OlapIsEmptyFunctionCallInstr(
                location,
                mdxNotation,
                this,
                args[0]
        );
    }

    @Override
    public OlapPreparedInstr prepare(IOlapPrepareContext context, OlapFunctionCallInstr callInstr, OlapInstr[] args) {
        // Calls are compiled by asInstr into their own instruction type, so reaching this generic
        // prepare means that instruction was not used; it fails loudly instead of evaluating.
        throw new RuntimeException("internal error: inconsistent isEmpty usage");
    }


    @Override
    public OlapScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        // A tuple, or an argument that can become one, is judged by its cell value, not by the
        // tuple itself.
        OlapTuple tuple = args.toTupleOptionalIfApplicable(context, 0);
        if (tuple != null) {
            OlapScalarEntity isEmpty = args.isEmptyValue(context, tuple);
            // The cell value that isEmptyValue returns is tested for the MDX null; a tuple whose
            // cell holds a value gives false.
            return asBoolean(isEmpty.isMdxNull());
        }

        // If the argument is not a tuple, a scalar such as a number or a string is empty only when
        // it is the MDX null. For example, IsEmpty(5) gives false.
        OlapScalarEntity value = args.toValueIfApplicable(context, 0, "boolean");
        if (value != null)
            return asBoolean(value.isMdxNull());

        // For arguments that are neither a tuple nor a scalar, only the MDX null entity gives
        // true.
        OlapEntity arg0 = args.getNonMissingArgEntity(context, 0, "boolean");
        if (arg0.isMdxNull())
            return asTrue();

        return asFalse();
    }

}
