/*
 * Represents one argument of a method call in the compiled expression tree, wrapping the
 * expression that computes its value under an optional name. It becomes the parent of that
 * expression at construction. It prepares by wrapping the inner expression's prepared form.
 * Execution, visiting and both string forms are delegated to the inner expression.
 */
package rallemex.iccube.olap.eval.method;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.eval.execinstr.OlapMethodCallPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.function.OlapExecutedWithPreparedInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;

import org.jetbrains.annotations.Nullable;

public class OlapMethodCallArgInstr extends OlapExecutedWithPreparedInstr<OlapEvaluationContext> {
    /**
     * May be null when the argument is passed without a name.
     */
    @Nullable
    private final String name;
    private final OlapInstr instr;

    public OlapMethodCallArgInstr(OlapInstrLocationRange range, @Nullable String name, OlapInstr instr) {
        super(range);
        this.name = name;
        this.instr = instr;
        // Links the inner expression back to this wrapper, so walks up the tree pass through the
        // argument node.
        this.instr.setParent(this);
    }

    @Override
    protected OlapPreparedInstr doPrepare(IOlapPrepareContext context) {
        // The inner expression is prepared first and its result wrapped, so the prepared tree
        // still carries this argument node.
        return new OlapMethodCallPreparedInstr(this, instr.prepare(context));
    }

    @Nullable
    public String getName() {
        return name;
    }

    @Override
    public String typeForError() {
        return "";
    }

    @Override
    public void accept(OlapInstrVisitor v) {
        // The inner expression is visited only when the visitor accepts this node.
        if (v.visit(this)) {
            instr.accept(v);
        }
    }

    @Override
    protected OlapEntity doExecute(OlapEvaluationContext context) {
        return instr.execute(context);
    }

    @Override
    public String toStringForDebugger() {
        // Debugger and plain text show only the inner expression; the argument name does not
        // appear.
        return instr.toStringForDebugger();
    }

    @Override
    public String toString() {
        return instr.toString();
    }
}
