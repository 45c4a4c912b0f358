/*
 * Defines the shared shape of CASE expressions: an ordered list of WHEN/THEN pairs plus an
 * optional ELSE, each made a child of this node when it is constructed. The visitor walks each
 * pair's WHEN then THEN in list order and the ELSE last, and it does this only when visit returns
 * true. Subclasses prepare the pairs into WhenThenP arrays of prepared instructions.
 */
package rallemex.iccube.olap.eval.scase;

import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class OlapCaseInstr
        extends OlapConditionalInstr {

    /**
     * Stored as passed in, not copied. Every pair needs a non-null WHEN and THEN, or the
     * constructor fails while setting parents.
     */
    private final List<WhenThen> whenThens;

    /**
     * Stays null when no ELSE was given, so callers of getCaseElse must check for null.
     */
    @Nullable
    private OlapInstr caseElse;

    public OlapCaseInstr(final OlapInstrLocationRange range,
                         final List<WhenThen> whenThens,
                         @Nullable final OlapInstr caseElse) {
        super(range);

        this.whenThens = whenThens;

        for (WhenThen whenThen : this.whenThens) {
            whenThen.when.setParent(this);
            whenThen.then.setParent(this);
        }

        if (caseElse != null) {
            this.caseElse = caseElse;

            this.caseElse.setParent(this);
        }
    }

    @Override
    public String typeForError() {
        return "CASE";
    }

    @Override
    public void accept(OlapInstrVisitor v) {
        if (v.visit(this)) {
            for (WhenThen whenThen : whenThens) {
                whenThen.when.accept(v);
                whenThen.then.accept(v);
            }

            if (caseElse != null) {
                caseElse.accept(v);
            }
        }
    }

    public List<WhenThen> getWhenThens() {
        return whenThens;
    }

    @Nullable
    public OlapInstr getCaseElse() {
        return caseElse;
    }

    public static class WhenThen {
        public OlapInstr when;
        public OlapInstr then;

        public WhenThen(OlapInstr when, OlapInstr then) {
            this.when = when;
            this.then = then;
        }
    }

    /**
     * Prepared counterpart of WhenThen. The subclasses fill one per pair, at the same index as the
     * source list.
     */
    public static class WhenThenP {
        public OlapPreparedInstr when;
        public OlapPreparedInstr then;

        public WhenThenP(OlapPreparedInstr when, OlapPreparedInstr then) {
            this.when = when;
            this.then = then;
        }
    }

}
