/*
 * Prepares a searched CASE, where each WHEN is its own condition. doPrepare prepares each pair's
 * WHEN then THEN in list order into a WhenThenP array of the same length, then the ELSE if
 * present, and hands them to OlapSearchCasePreparedInstr. Unlike IIF, an exception while preparing
 * any branch propagates and aborts preparation.
 */
package rallemex.iccube.olap.eval.scase;

import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapSearchCasePreparedInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapSearchCaseInstr
        extends OlapCaseInstr {

    public OlapSearchCaseInstr(final OlapInstrLocationRange range,
                               final List<WhenThen> whenThens,
                               @Nullable final OlapInstr caseElse) {
        super(range, whenThens, caseElse);
    }

    @Override
    public String toStringForDebugger() {
        return "Search";
    }

    @Override
    protected OlapPreparedInstr doPrepare(IOlapPrepareContext context) {
        List<WhenThen> whenThens = getWhenThens();

        WhenThenP[] whenThensP = new WhenThenP[whenThens.size()];

        for (int ii = 0; ii < whenThensP.length; ii++) {
            WhenThen whenThen = whenThens.get(ii);

            OlapPreparedInstr w = whenThen.when.prepare(context);
            OlapPreparedInstr t = whenThen.then.prepare(context);

            whenThensP[ii] = new WhenThenP(w, t);
        }

        OlapInstr caseElse = getCaseElse();

        // Stays null when there is no ELSE, and the prepared instruction receives that null as is.
        OlapPreparedInstr caseElseP = (caseElse != null) ? caseElse.prepare(context) : null;

        return new OlapSearchCasePreparedInstr(this, whenThensP, caseElseP);
    }

}
