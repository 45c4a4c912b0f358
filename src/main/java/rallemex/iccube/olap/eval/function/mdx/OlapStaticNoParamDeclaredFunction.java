/*
 * Holds a declared function whose value can be computed once and reused across calls when caching
 * is enabled. computeIfAbsent takes an unlocked fast path through a volatile field. On a miss it
 * takes a lock and checks the field again, so the supplier runs only once. Each lock phase logs
 * the request's client id, request type and request id from the GF context. Call preparation
 * returns a prepared instruction that receives this object along with the select flag and cube
 * name.
 */
package rallemex.iccube.olap.eval.function.mdx;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstrRef;
import rallemex.iccube.olap.eval.execinstr.OlapStaticNoParamDeclaredFunctionCallPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.request.OlapServerCancelledRequestException;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

public class OlapStaticNoParamDeclaredFunction extends OlapStaticDeclaredFunction {
    private final ReentrantLock resultLOCK = new ReentrantLock();

    /**
     * Volatile so that a value stored under the lock is seen by the unlocked read below.
     */
    private volatile OlapEntity result;

    public OlapStaticNoParamDeclaredFunction(boolean inSelect, String name, List<OlapDeclaredFunctionParameter> parameters, OlapInstr body, @Nullable String cubeName, boolean cached) {
        super(inSelect, name, parameters, body, cubeName, cached);
    }

    /**
     * The context is used only to tag log lines with the request identity; the supplier produces
     * the value.
     */
    public OlapEntity computeIfAbsent(GFContext context, Supplier<OlapEntity> supplier) {
        // When caching is off the supplier runs on every call and nothing is stored.
        if (!cached)  {
            OlapEntity res = supplier.get();
            return res;
        }

        // Once a value is stored, every later call returns it without locking.
        if (this.result != null) return this.result;

        OlapLoggers.MDX_EVALUATION.info("[mdx] static const decl. function() " + name + " before LOCK @" + System.identityHashCode(this) +
                " request : " + context.getRequestContext().getRequestId().getClientUUID() + " " + context.getRequestContext().getRequestId().getRequestType() + " " +
                context.getRequestContext().getRequestId().getId());
        try {
            // Interruptible so a cancelled request can stop waiting; interruption is turned into
            // OlapServerCancelledRequestException.
            resultLOCK.lockInterruptibly();
            try {
                OlapLoggers.MDX_EVALUATION.info("[mdx] static const decl. function() " + name + " with LOCK @" + System.identityHashCode(this) +
                        " request : " + context.getRequestContext().getRequestId().getClientUUID() + " " + context.getRequestContext().getRequestId().getRequestType() + " " +
                        context.getRequestContext().getRequestId().getId());

                // Second check under the lock: a thread that waited while another computed the
                // value returns that value instead of recomputing.
                if (this.result == null) {
                    OlapEntity res = supplier.get();
                    // Stores the constant form of the supplier's result, which must be non-null.
                    // An exception from the supplier leaves the field null, so the next call tries
                    // again.
                    this.result = res.asConstant();
                }

                return this.result;
            }
            finally {
                resultLOCK.unlock();
                // The lock is released before this log line, so the "after LOCK" line may appear
                // after another thread has already taken the lock.
                OlapLoggers.MDX_EVALUATION.info("[mdx] static const decl. function() " + name + " after LOCK @" + System.identityHashCode(this) +
                        " request : " + context.getRequestContext().getRequestId().getClientUUID() + " " + context.getRequestContext().getRequestId().getRequestType() + " " +
                        context.getRequestContext().getRequestId().getId());
            }
        }
        catch (InterruptedException ex) {
            OlapLoggers.MDX_EVALUATION.error("[mdx] interrupted static const decl. function() " + name + " after LOCK @" + System.identityHashCode(this) +
                    " request : " + context.getRequestContext().getRequestId().getClientUUID() + " " + context.getRequestContext().getRequestId().getRequestType() + " " +
                    context.getRequestContext().getRequestId().getId(), ex);
            throw new OlapServerCancelledRequestException("interrupted static const decl. function() " + name);
        }
    }

    @Override
    protected OlapPreparedInstr doPrepareFunctionCall(IOlapPrepareContext context, OlapFunctionCallInstr callInstr, OlapInstr[] args, OlapPreparedInstr[] pArgs, OlapPreparedInstrRef pBodyRef) {
        return new OlapStaticNoParamDeclaredFunctionCallPreparedInstr(callInstr, args, this, pArgs, pBodyRef, inSelect, cubeName);
    }
}
