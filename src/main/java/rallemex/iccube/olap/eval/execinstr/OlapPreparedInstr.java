/*
 * Base of all prepared instructions: each wraps its parsed OlapInstr and is evaluated by building
 * a GF node tree and executing it. eval chooses between a plain run and a run wrapped in listener
 * begin/end callbacks. doEval marks this instruction as current on the GFContext, builds the tree
 * through the subclass's buildGFTree, asks the tree for its tuple evaluator, executes it, then
 * restores the previous current instruction. The quick-conversion methods come in pairs: a caller
 * must see the matching is...Applicable method return true before calling its to... method, whose
 * default here throws.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.common.exception.programming.CdDoNotCallMeProgrammingException;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.set.OlapListTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public abstract class OlapPreparedInstr <T extends OlapInstr> {
    /**
     * The parsed instruction; location ranges, error contexts, error type names and debugger text
     * are all taken from it.
     */
    protected final T instr;


    public OlapPreparedInstr(T instr) {
        this.instr = instr;
    }


    /**
     * Copy constructor: the new object shares the same instr reference as other.
     */
    protected OlapPreparedInstr(OlapPreparedInstr<T> other) {
        this.instr = other.instr;
    }


    public OlapInstrLocationRange getLocationRange() {
        return instr.getLocationRange();
    }


    public IOlapEvaluationExceptionContext createErrorContext() {
        // Error contexts are always built with the English locale and the default naming values,
        // whatever the query's own settings.
        return instr.createErrorContext(Locale.ENGLISH, OlapNameContext.DEFAULT_VALUES, false);
    }


    public String typeForError() {
        return instr.typeForError();
    }


    /**
     * Defaults to false, so the listener path in eval is taken only for subclasses that override
     * this to return true.
     */
    protected boolean isDebugged() {
        return false;
    }


    public boolean isNullLiteral() {
        return false;
    }


    public boolean isTupleOrLiteral() {
        return (isTuple() || isLiteral());
    }


    public boolean isTuple() {
        return false;
    }


    public boolean isLiteral() {
        return false;
    }


    /**
     * ctxt lets overrides that follow references detect cycles; this default ignores it and counts
     * only tuples and literals as scalar.
     */
    public boolean isScalar(OlapPreparedInstrTypeContext ctxt) {
        return isTupleOrLiteral();
    }


    /**
     * Null means no cheap size estimate is available for this instruction.
     */
    @Nullable
    public Long getSetFastEstimatedSize() {
        return null;
    }


    public OlapEntity eval(GFContext context, boolean markedForValueEvaluation) {
        OlapInstrExecListener listener = context.getInstrExecListener();
        // Both conditions are required: with no listener there is nothing to notify, and an
        // instruction that is not debugged skips the callbacks even when a listener is present.
        if (listener != null && isDebugged()) {
            return doEvalAndListen(context, markedForValueEvaluation, listener);
        } else {
            return doEval(context, markedForValueEvaluation);
        }
    }


    private OlapEntity doEvalAndListen(GFContext context, boolean markedForValueEvaluation, OlapInstrExecListener listener) {
        listener.beginPreparedInstrExecute(this);
        try {
            OlapEntity entity = doEval(context, markedForValueEvaluation);
            listener.endPreparedInstrExecute(this, entity);
            return entity;
        } catch (RuntimeException ex) {
            listener.endPreparedInstrExecuteOnError(this, ex);
            throw ex;
        }
    }


    private OlapEntity doEval(GFContext context, boolean markedForValueEvaluation) {
        // The previous current instruction is kept so the finally block can restore it, which
        // keeps nested evaluations balanced even when building or executing throws.
        OlapPreparedInstr prev = context.pushCurrentInstruction(this);
        try {
            // A fresh tree is built on every evaluation; the build context records only whether a
            // listener is attached.
            GFNode tree = buildGFTree(new GFNodeBuildContext(context.hasInstrExecListener()), markedForValueEvaluation);
            GFTupleEvaluator evaluator = tree.getTupleEvaluator(context);

            OlapEntity res = tree.execute(context, evaluator);
            return res;
        } finally {
            context.popCurrentInstruction(prev);
        }
    }


    /**
     * Implementations typically build their children's subtrees first and wrap them in one node
     * that carries markedForValueEvaluation.
     */
    abstract public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation);


    public boolean isQuickToMemberApplicable(IOlapPrepareContext context) {
        return false;
    }


    /**
     * Call only after isQuickToMemberApplicable returned true for the same context; this default
     * throws.
     */
    public OlapMember toQuickNullableMember(IOlapPrepareContext context) {
        throw new CdDoNotCallMeProgrammingException();
    }


    public boolean isQuickToTupleApplicable(IOlapPrepareContext context) {
        return false;
    }


    public OlapTuple toQuickTuple(IOlapPrepareContext context) {
        throw new CdDoNotCallMeProgrammingException();
    }


    public boolean isQuickToListSetApplicable(IOlapPrepareContext context) {
        return false;
    }


    public OlapListTupleSet toQuickListSet(IOlapPrepareContext context) {
        throw new CdDoNotCallMeProgrammingException();
    }


    /**
     * The (P) prefix marks the prepared form in debugger text.
     */
    public String toStringForDebugger() {
        return "(P) " + instr.toStringForDebugger();
    }
}
