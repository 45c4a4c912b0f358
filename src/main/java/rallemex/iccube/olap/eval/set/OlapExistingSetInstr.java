/*
 * Represents the EXISTING set function as an instruction node that wraps exactly one set
 * instruction. Preparing it first prepares the wrapped content, then wraps that prepared result in
 * an OlapExistingSetPreparedInstr, which carries the actual evaluation. Visitors descend into the
 * content only when visit returns true.
 */
package rallemex.iccube.olap.eval.set;

import rallemex.iccube.olap.eval.execinstr.OlapExistingSetPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.function.OlapExecutedWithPreparedInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;

public class OlapExistingSetInstr extends OlapExecutedWithPreparedInstr<OlapEvaluationContext>
{
    /*
    syntax ::= existing_set_function
    existing_set_function ::= "existing" set_arg
    set_arg ::= set_instruction
     */

    private final OlapInstr content;

    public OlapExistingSetInstr(OlapInstrLocationRange range, OlapInstr content)
    {
        super(range);
        this.content = content;
        // Attaches the content under this node in the instruction tree, so it is reached through
        // this instruction.
        this.content.setParent(this);
    }

    @Override
    protected OlapPreparedInstr doPrepare(IOlapPrepareContext context)
    {
        // The content must be prepared first because the EXISTING prepared instruction is built
        // around its prepared form.
        OlapPreparedInstr prepared = this.content.prepare(context);
        return new OlapExistingSetPreparedInstr(this,prepared);
    }

    @Override
    public String typeForError()
    {
        return "EXISTING SET";
    }

    public OlapInstr getContent()
    {
        return this.content;
    }

    @Override
    public boolean isConstrainedEnabled()
    {
        // Always reports false for this node, whatever the wrapped content is.
        return false;
    }

    @Override
    public void accept(OlapInstrVisitor v)
    {
        if(v.visit(this))
            this.content.accept(v);
    }

    @Override
    public String toStringForDebugger()
    {
        return "EXISTING";
    }
}
