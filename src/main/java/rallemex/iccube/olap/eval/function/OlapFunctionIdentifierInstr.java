/*
 * Turns a bare function name into a function value during MDX evaluation. When executed, it looks
 * up the name in the evaluation context, fails with an unresolved-function error if the lookup
 * finds nothing, and otherwise wraps the function in a new entity. Preparing does not resolve
 * anything: it hands the name to a prepared instruction. Visitors see this node as a leaf.
 */
package rallemex.iccube.olap.eval.function;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.lambda.OlapFunctionEntity;
import rallemex.iccube.olap.eval.exception.OlapFunctionEvaluationException;
import rallemex.iccube.olap.eval.execinstr.OlapFunctionIdentifierPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;

public class OlapFunctionIdentifierInstr
        extends OlapExecutedWithPreparedInstr<OlapEvaluationContext>
{
    //--------------------------------------------------------------------------//
    //  fields
    //--------------------------------------------------------------------------//

    private final String name;

    //--------------------------------------------------------------------------//
    //  constructor
    //--------------------------------------------------------------------------//

    public OlapFunctionIdentifierInstr(
            OlapInstrLocationRange loc, String name)
    {
        super(loc);

        this.name = name;
    }

    //--------------------------------------------------------------------------//
    //  instr
    //--------------------------------------------------------------------------//

    @Override
    public String typeForError() {
        return "FUNCTION";
    }

    @Override
    public boolean isConstrainedEnabled() {
        // The identifier always reports false here, whatever the context.
        return false;
    }

    @Override
    public String toStringForDebugger() {
        return name;
    }

    @Override
    public void accept(OlapInstrVisitor v) {
        // Nothing is visited after this node, since the identifier has no child instructions.
        v.visit(this);
    }

    //--------------------------------------------------------------------------//
    //  execution
    //--------------------------------------------------------------------------//

    @Override
    protected synchronized OlapEntity doExecute(OlapEvaluationContext context) {
        // The name is resolved on every execution and not at construction, so the result depends
        // on the functions the given context can see at that moment. Because the method is
        // synchronized, concurrent executions of the same instance run one after another.
        OlapFunction function = context.lookupFunction(name);
        // A null lookup is an error, and the name is passed both as the error's subject and as its
        // message argument.
        if (function == null)
            throw new OlapFunctionEvaluationException(context, name,
                    OlapErrorCode.MDX_FUNCTION_UNRESOLVED, name);

        // Each execution creates a new wrapper around the function it found.
        return new OlapFunctionEntity(function);
    }

    //--------------------------------------------------------------------------//
    //  OlapExecutedWithPreparedInstr
    //--------------------------------------------------------------------------//

    @Override
    protected OlapPreparedInstr doPrepare(IOlapPrepareContext context) {
        // The name stays unresolved when preparing, and the lookup is left to the prepared
        // instruction.
        return new OlapFunctionIdentifierPreparedInstr(this, name);
    }

    //--------------------------------------------------------------------------//
    //  Object
    //--------------------------------------------------------------------------//

    @Override
    public String toString() {
        return name;
    }
}
