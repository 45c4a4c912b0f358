/*
 * Holds a zero-parameter declared MDX function whose value may be computed once and then shared by
 * every caller. When caching is off, computeIfAbsent simply runs the supplier on each call. When
 * it is on, a volatile field gives a lock-free fast path, and a lock with a second null check
 * makes the supplier run once. Call preparation hands this object to a dedicated prepared
 * instruction.
 */
package rallemex.iccube.olap.eval.function.mdx;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.eval.execinstr.OlapConstDeclaredFunctionCallPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstrRef;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.request.OlapServerCancelledRequestException;

import java.util.Collections;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

public class OlapConstDeclaredFunction extends OlapDeclaredFunction {
    /**
     * Serialises the first computation so that concurrent callers do not each run the supplier.
     */
    private final ReentrantLock resultLOCK = new ReentrantLock();

    private final boolean cached;

    /**
     * Volatile so that a value written under the lock is visible to the unlocked read on the fast
     * path.
     */
    private volatile OlapEntity result;

    public OlapConstDeclaredFunction(String name, OlapInstr body, boolean cached) {
        super(name, Collections.emptyList(), body);
        this.cached = cached;
    }

    public boolean isCached() {
        return cached;
    }

    public OlapEntity computeIfAbsent(Supplier<OlapEntity> supplier) {
        if (!cached)  {
            OlapEntity res = supplier.get();
            return res;
        }

        // Fast path: once a value is stored, callers never take the lock.
        if (this.result != null) return this.result;

        OlapLoggers.MDX_EVALUATION.info("[mdx] const decl. function " + this.name + " before LOCK @" + System.identityHashCode(this));
        try {
            // Interruptible, so a cancelled request waiting here leaves with
            // OlapServerCancelledRequestException instead of blocking.
            this.resultLOCK.lockInterruptibly();
            try {
                OlapLoggers.MDX_EVALUATION.info("[mdx] const decl. function " + this.name + " with LOCK @" + System.identityHashCode(this));

                // Checked again under the lock because another thread may have stored the value
                // while this one waited.
                if (this.result == null) {
                    OlapEntity res = supplier.get();
                    // Only the constant form is kept; the supplier must return non-null. If the
                    // supplier throws, nothing is stored, and the next caller retries the
                    // computation.
                    this.result = res.asConstant();
                }

                return this.result;
            }
            finally {
                this.resultLOCK.unlock();
                OlapLoggers.MDX_EVALUATION.info("[mdx] const decl. function " + this.name + " after LOCK @" + System.identityHashCode(this));
            }
        }
        catch (InterruptedException ex) {
            OlapLoggers.MDX_EVALUATION.error("[mdx] interrupted const decl. function " + this.name + " after LOCK @" + System.identityHashCode(this), ex);
            throw new OlapServerCancelledRequestException("interrupted const decl. function " + this.name);
        }
    }

    @Override
    protected OlapPreparedInstr doPrepareFunctionCall(IOlapPrepareContext context, OlapFunctionCallInstr callInstr, OlapInstr[] args, OlapPreparedInstr[] pArgs, OlapPreparedInstrRef pBodyRef) {
        return new OlapConstDeclaredFunctionCallPreparedInstr(callInstr, args, this, pArgs, pBodyRef);
    }
}
