/*
 * Caches a declared function's results per distinct argument list when caching is enabled.
 * computeIfAbsent wraps the arguments in a Key, whose equality and hash come from the array
 * contents. It reads the concurrent map without locking and, on a miss, re-reads under a single
 * lock before running the supplier. Stored keys and values are converted to their constant forms.
 * Call preparation returns a prepared instruction that receives this object, the select flag and
 * the cube name.
 */
package rallemex.iccube.olap.eval.function.mdx;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstrRef;
import rallemex.iccube.olap.eval.execinstr.OlapStaticWithParamDeclaredFunctionCallPreparedInstr;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.request.OlapServerCancelledRequestException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

public class OlapStaticWithParamDeclaredFunction extends OlapStaticDeclaredFunction {
    /**
     * One lock for all keys, so misses for different arguments are computed one at a time.
     */
    private final ReentrantLock resultLOCK = new ReentrantLock();

    /**
     * A concurrent map lets hits be read without the lock while misses are written under it.
     */
    private final Map<Key, OlapEntity> results = new ConcurrentHashMap<>();

    public OlapStaticWithParamDeclaredFunction(boolean inSelect, String name, List<OlapDeclaredFunctionParameter> parameters, OlapInstr body, @Nullable String cubeName, boolean cached) {
        super(inSelect, name, parameters, body, cubeName, cached);
    }

    public OlapEntity computeIfAbsent(@Nullable OlapEntity[] params, Supplier<OlapEntity> supplier) {
        if (!cached)  {
            OlapEntity res = supplier.get();
            return res;
        }

        // Lookup uses the caller's array as is; only the stored copy is converted to constants.
        Key key = new Key(params);
        OlapEntity result = results.get(key);
        if (result != null) return result;

        OlapLoggers.MDX_EVALUATION.info("[mdx] static const decl. function(...) " + this.name + " before LOCK @" + System.identityHashCode(this));
        try {
            this.resultLOCK.lockInterruptibly();
            try {
                OlapLoggers.MDX_EVALUATION.info("[mdx] static const decl. function(...) " + this.name + " with LOCK @" + System.identityHashCode(this));

                // Re-read under the lock because another thread may have stored this key while
                // this one waited.
                result = results.get(key);
                if (result == null) {
                    result = supplier.get();
                    // The caller on a miss gets the supplier's value as returned, while the map
                    // keeps its constant form, so later hits return the constant. The supplier
                    // must not return null.
                    results.put(key.asConstant(), result.asConstant());
                }

                return result;
            }
            finally {
                this.resultLOCK.unlock();
                OlapLoggers.MDX_EVALUATION.info("[mdx] static const decl. function(...) " + this.name + " after LOCK @" + System.identityHashCode(this));
            }
        }
        catch (InterruptedException ex) {
            OlapLoggers.MDX_EVALUATION.error("[mdx] interrupted static const decl. function(...) " + this.name + " after LOCK @" + System.identityHashCode(this), ex);
            // Interruption while waiting for the lock becomes a request cancellation; nothing is
            // stored in the map.
            throw new OlapServerCancelledRequestException("interrupted static const decl. function(...) " + this.name);
        }
    }

    @Override
    protected OlapPreparedInstr doPrepareFunctionCall(IOlapPrepareContext context, OlapFunctionCallInstr callInstr, OlapInstr[] args, OlapPreparedInstr[] pArgs, OlapPreparedInstrRef pBodyRef) {
        return new OlapStaticWithParamDeclaredFunctionCallPreparedInstr(callInstr, args, this, pArgs, pBodyRef, inSelect, cubeName);
    }

    /**
     * Map key that compares parameter arrays element by element. For example, two distinct arrays
     * holding equal entities a and b are equal keys, with hash 31*(31+hash(a))+hash(b).
     */
    static class Key {
        @Nullable
        final OlapEntity[] params;

        public Key(@Nullable OlapEntity[] params) {
            this.params = params;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Key key = (Key) o;
            return Arrays.equals(params, key.params);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(params);
        }

        Key asConstant() {
            // A null parameter array has nothing to convert, so the same key is stored; all keys
            // built from null arrays are equal.
            if (params == null) return this;

            // Builds a new array, so converting for storage never changes the caller's params
            // array.
            OlapEntity[] paramsC = new OlapEntity[params.length];
            for (int ii = 0; ii < params.length; ii++) {
                OlapEntity param = params[ii];
                OlapEntity paramC = param.asConstant();
                paramsC[ii] = paramC;
            }

            return new Key(paramsC);
        }
    }
}
