/*
 * Base state for evaluating instructions. It tracks the instruction currently executing, so that
 * error reports can point at its MDX location, and it holds phase flags and a list of cleanup
 * callbacks. Subclasses provide the usage label, which also serves as toString, as well as the
 * name context and an optional execution listener.
 */
package rallemex.iccube.olap.eval.instr;

import rallemex.common.exception.programming.CdDoNotCallMeProgrammingException;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.select.context.IOlapExecutionContext;
import rallemex.iccube.olap.eval.select.context.MdxHousekeeper;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class OlapInstrExecutionContext implements IOlapEvaluationExceptionContext, IOlapExecutionContext {
    /**
     * Callbacks run by performHousekeeping in registration order.
     */
    private final List<MdxHousekeeper> housekeepers = new ArrayList<>();

    protected OlapInstr currentInstruction;
    private boolean forPhaseI;

    private boolean forTidyEvaluation;

    protected OlapInstrExecutionContext() {

    }

    public IOlapEvaluationExceptionContext asExceptionContext() {
        return this;
    }

    public abstract String getUsage();

    protected void clearCurrentInstruction() {
        currentInstruction = null;
    }

    /**
     * Returns the instruction it replaces, and the caller must hand that value back to
     * popCurrentInstruction so nesting restores the outer one. For example, push(B) while A is
     * current returns A, and pop(A) makes A current again.
     */
    public OlapInstr pushCurrentInstruction(final OlapInstr instr) {
        final OlapInstr result = currentInstruction;
        currentInstruction = instr;
        return result;
    }

    public void popCurrentInstruction(final OlapInstr previous) {
        currentInstruction = previous;
    }

    public @Nullable OlapInstr peekCurrentInstruction() {
        return currentInstruction;
    }

    /**
     * Unconstrained by default, so onConstrainedViolation, which throws, is not meant to be
     * reached unless a subclass overrides both.
     */
    public boolean isConstrained() {
        return false;
    }

    public <T> T onConstrainedViolation() {
        throw new CdDoNotCallMeProgrammingException();
    }

    public abstract @Nullable OlapInstrExecListener getInstrExecListener();

    public @Nullable OlapInstrLocationRange getErrorLocation() {
        final OlapInstr instr = peekCurrentInstruction();

        // Null when no instruction is current, for example after clearCurrentInstruction.
        return instr != null ? instr.getLocationRange() : null;
    }

    public IOlapEvaluationExceptionContext snapshotForError() {
        final IOlapEvaluationExceptionContext result = IOlapEvaluationExceptionContext.snapshotForError(this);
        return result;
    }

    public final String toString() {
        return getUsage();
    }

    public abstract OlapNameContext getNameContext();

    public boolean isDimensionalityCheck() {
        return true;
    }

    public void setIsForPhaseI(final boolean forPhaseI) {
        this.forPhaseI = forPhaseI;
    }

    public boolean isForPhaseI() {
        return forPhaseI;
    }

    public void registerHousekeeper(final MdxHousekeeper mdxHousekeeper) {
        synchronized (housekeepers) {
            housekeepers.add(mdxHousekeeper);
        }
    }

    public void performHousekeeping() {
        try {
            for (final MdxHousekeeper housekeeper : housekeepers) {
                // Per-callback catch: a failing housekeeper is logged and the remaining ones still
                // run.
                try {
                    housekeeper.housekeeping();
                } catch (Exception ex) {
                    OlapLoggers.MDX_EVALUATION.warn("[mdx] housekeeping error", ex);
                }
            }
        } catch (Exception ex) {
            // The outer catch covers failures raised by the iteration itself rather than by a
            // callback.
            OlapLoggers.MDX_EVALUATION.warn("[mdx] housekeeping(s) error", ex);
        }
    }
}
