/*
 * Memoizes scalar values computed from facts, keyed by evaluation tuple, until the map holds as
 * many entries as the request's query cache maximum; after that it only looks values up, and
 * computes but does not store anything missing. Subclasses choose the map, and with it how the
 * cache behaves under threads. Two counters record every lookup and every computation:
 * onCellValuesProcessed reports them with the map size to the statement statistics, and clearCache
 * resets them together with the map. On a hit, the listener is told, and when consistency checking
 * is on, the value is recomputed with context statistics frozen and compared against the cached
 * one.
 */
package rallemex.iccube.olap.eval.execinstr.gf.context.factcache;

import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.cache.GFCacheUtils;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFFactsEvalTuple;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.eval.select.context.OlapSelectStatementExecutionContext;
import rallemex.iccube.olap.eval.select.statistics.OlapMdxStatementEvalStatistics;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

public abstract class GFAbstractFactsTupleCache {
   private final OlapSelectStatementExecutionContext     sContext;
   private final @Nullable OlapInstrExecListener         listener;

   /**
    * Upper bound on stored entries; with a limit of 0 or less nothing is ever stored and every
    * call computes.
    */
   private final int                                     limit;
   private final Map<GFFactsEvalTuple, OlapScalarEntity> evalCache;

   /**
    * get counts each getFromCache call, miss counts each call to computeValueFromFacts, so hits
    * equal get minus miss, e.g. 10 lookups with 3 misses is 7 hits.
    */
   private final AtomicLong                              get   = new AtomicLong();
   private final AtomicLong                              miss  = new AtomicLong();

   public GFAbstractFactsTupleCache(OlapSelectStatementExecutionContext sContext) {
      this.sContext = sContext;
      this.listener = sContext.getInstrExecListener();

      this.limit = sContext.getRequestProperties().getMdxQueryCacheMax();
      this.evalCache = createMap();

      OlapLoggers.MDX_EVALUATION.debug("[mdx] create facts cache [ " + limit + " ]");
   }

   /**
    * Called from the base constructor, before any subclass field initializers have run, so
    * implementations must not depend on subclass instance state.
    */
   protected abstract Map<GFFactsEvalTuple, OlapScalarEntity> createMap();

   public void onCellValuesProcessed(OlapSelectStatementExecutionContext sContext) {
      OlapMdxStatementEvalStatistics stats = sContext.getEvalStatistics();
      stats.onCellsCached(evalCache.size(), get.get(), miss.get());
   }

   public void clearCache() {
      get.set(0);
      miss.set(0);
      evalCache.clear();
   }

   public OlapScalarEntity getFromCache(GFContext context, GFFactsEvalTuple evalTuple, Supplier<OlapScalarEntity> tupleCalc) {
      get.incrementAndGet();

      // The flag lives in a holder object because the lambda below cannot assign to a captured
      // local variable.
      MutableBoolean computed = new MutableBoolean();

      OlapScalarEntity value;

      if (evalCache.size() < limit) {
         value = evalCache.computeIfAbsent(evalTuple, (tuple) -> {
            computed.value = true;

            OlapScalarEntity res = computeValueFromFacts(tupleCalc);
            // Only the stored value is turned into a constant; the full-cache path further down
            // returns the raw computed value.
            res = res.asConstant();
            return res;
         });
      }

      // cache is full: lookup only, new values are not stored
      else {
         OlapScalarEntity cValue = evalCache.get(evalTuple);
         if (cValue == null) {
            computed.value = true;
            value = computeValueFromFacts(tupleCalc);
         } else {
            value = cValue;
         }
      }

      // A hit is any path where no computation ran, whether computeIfAbsent found the key or the
      // plain lookup did.
      if (!computed.value) {
         if (listener != null) {
            listener.onCachedTupleValue();
         }

         if (GFCacheUtils.ASSERT_CONSISTENCY) {
            // Freezing keeps the extra computation out of the context statistics; the finally
            // block unfreezes even when the assertion throws.
            context.freezeStats();
            try {
               OlapScalarEntity computedValue = computeValueFromFacts(tupleCalc);
               GFCacheUtils.assertCachedValue(evalTuple, value, computedValue);

               // the consistency check does not count as a miss
               miss.decrementAndGet();

            } finally {
               context.unfreezeStats();
            }
         }
      }

      return value;
   }

   private OlapScalarEntity computeValueFromFacts(Supplier<OlapScalarEntity> tupleCalc) {
      // Counting here means each path that computes a value counts exactly one miss.
      miss.incrementAndGet();

      OlapScalarEntity value = tupleCalc.get();

      return value;
   }

   /**
    * Mutable flag the computeIfAbsent lambda sets to report that it ran.
    */
   private static class MutableBoolean {
      private boolean value = false;
   };
}
