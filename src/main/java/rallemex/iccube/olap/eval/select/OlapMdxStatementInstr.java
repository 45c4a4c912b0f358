/*
 * Abstract base for top-level MDX statements. By default these statements require facts and
 * execute to null. Subclasses override doExecute to produce a result.
 */
package rallemex.iccube.olap.eval.select;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.eval.instr.OlapInstrExecutionContext;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;

/**
 * top-level mdx statement
 *
 * @param <CTXT> execution context type
 */
public abstract class OlapMdxStatementInstr<CTXT extends OlapInstrExecutionContext> extends OlapStatementInstr<CTXT> {

    public OlapMdxStatementInstr(OlapInstrLocationRange range) {
        super(range);
    }

    @Override
    public boolean requiresFacts() {
        // Subclasses that can run without facts must override this; the script-command base
        // returns false.
        return true;
    }

    // no result by default
    @Override
    protected OlapEntity doExecute(CTXT context) {
        return null;
    }
}
