/*
 * Represents an IIF(condition, then, else) node whose three operands become children at
 * construction and are visited in that order. Preparing builds an OlapIifPreparedInstr from the
 * three prepared operands. A failure while preparing the condition propagates. A RuntimeException
 * in either branch is logged and replaced by an OlapOnErrorPreparedInstr holding that exception.
 */
package rallemex.iccube.olap.eval.scase;

import rallemex.iccube.olap.eval.execinstr.OlapIifPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapOnErrorPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;
import rallemex.iccube.olap.loggers.OlapLoggers;

public class OlapIifInstr
        extends OlapConditionalInstr {

    protected OlapInstr conditionArg;
    protected OlapInstr thenArg;
    protected OlapInstr elseArg;

    public OlapIifInstr(final OlapInstrLocationRange range,
                        final OlapInstr conditionArg,
                        final OlapInstr thenArg,
                        final OlapInstr elseArg) {
        super(range);

        setupCondition(conditionArg);
        setupThen(thenArg);
        setupElse(elseArg);
    }

    @Override
    public String typeForError() {
        return "IIF";
    }

    /**
     * All three operands must be non-null, because setParent is called on each.
     */
    private void setupCondition(OlapInstr conditionArg) {
        this.conditionArg = conditionArg;
        this.conditionArg.setParent(this);
    }

    private void setupThen(OlapInstr thenArg) {
        this.thenArg = thenArg;
        this.thenArg.setParent(this);
    }

    private void setupElse(OlapInstr elseArg) {
        this.elseArg = elseArg;
        this.elseArg.setParent(this);
    }

    @Override
    public void accept(OlapInstrVisitor v) {
        if (v.visit(this)) {
            conditionArg.accept(v);
            thenArg.accept(v);
            elseArg.accept(v);
        }
    }

    @Override
    public String toStringForDebugger() {
        return "IIF";
    }

    @Override
    protected OlapPreparedInstr doPrepare(IOlapPrepareContext context) {
        // Not wrapped: an error while preparing the condition aborts preparation of the whole IIF.
        OlapPreparedInstr pCondition = conditionArg.prepare(context);

        // Branch failures are caught so that preparation continues and a prepared IIF is still
        // built, even when one or both branches fail to prepare.
        OlapPreparedInstr pThen;
        try {
            pThen = thenArg.prepare(context);
        } catch (RuntimeException ex) {
            OlapLoggers.MDX_EVALUATION.warn("IIF evaluation: error while preparing the THEN branch", ex);

            pThen = new OlapOnErrorPreparedInstr<>(thenArg, ex);
        }

        OlapPreparedInstr pElse;
        try {
            pElse = elseArg.prepare(context);
        } catch (RuntimeException ex) {
            OlapLoggers.MDX_EVALUATION.warn("IIF evaluation: error while preparing the ELSE branch", ex);

            pElse = new OlapOnErrorPreparedInstr<>(elseArg, ex);
        }

        return new OlapIifPreparedInstr(this, pCondition, pThen, pElse);
    }

}
