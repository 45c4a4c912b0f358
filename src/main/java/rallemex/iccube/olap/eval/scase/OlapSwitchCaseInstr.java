/*
 * Prepares a simple CASE, which compares one input expression against the WHEN values. The input
 * becomes a child after the base constructor has attached the pairs and the ELSE. doPrepare
 * prepares the input first, then each pair's WHEN and THEN in list order, then the optional ELSE,
 * and passes them to OlapSwitchCasePreparedInstr. Any preparation error propagates.
 */
package rallemex.iccube.olap.eval.scase;

import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapSwitchCasePreparedInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapSwitchCaseInstr
        extends OlapCaseInstr {

    private OlapInstr caseInput;

    public OlapSwitchCaseInstr(final OlapInstrLocationRange range,
                               final OlapInstr caseInput,
                               final List<WhenThen> whenThens,
                               @Nullable final OlapInstr caseElse) {
        super(range, whenThens, caseElse);

        setupCaseInput(caseInput);
    }

    @Override
    public String toStringForDebugger() {
        return "SimpleCase";
    }

    /**
     * caseInput must be non-null, or setParent throws.
     */
    private void setupCaseInput(OlapInstr caseInput) {
        this.caseInput = caseInput;
        this.caseInput.setParent(this);
    }

    @Override
    public void accept(OlapInstrVisitor v) {
        // The input is visited after the pairs and ELSE. It is visited even when visit returns
        // false and the base call has skipped the other children.
        super.accept(v);

        caseInput.accept(v);
    }

    @Override
    protected OlapPreparedInstr doPrepare(IOlapPrepareContext context) {
        OlapPreparedInstr caseInputP = caseInput.prepare(context);

        List<WhenThen> whenThens = getWhenThens();

        WhenThenP[] whenThensP = new WhenThenP[whenThens.size()];

        for (int ii = 0; ii < whenThensP.length; ii++) {
            WhenThen whenThen = whenThens.get(ii);

            OlapPreparedInstr w = whenThen.when.prepare(context);
            OlapPreparedInstr t = whenThen.then.prepare(context);

            whenThensP[ii] = new WhenThenP(w, t);
        }

        OlapInstr caseElse = getCaseElse();

        OlapPreparedInstr caseElseP = (caseElse != null) ? caseElse.prepare(context) : null;

        return new OlapSwitchCasePreparedInstr(this, caseInputP, whenThensP, caseElseP);
    }

}
