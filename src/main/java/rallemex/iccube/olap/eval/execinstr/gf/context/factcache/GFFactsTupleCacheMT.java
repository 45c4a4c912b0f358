/*
 * Backs the facts tuple cache with a ConcurrentHashMap, so several threads can share one cache; on
 * that map computeIfAbsent runs the computation at most once per absent key, while other threads
 * asking for the same key wait for it.
 */
package rallemex.iccube.olap.eval.execinstr.gf.context.factcache;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFFactsEvalTuple;
import rallemex.iccube.olap.eval.select.context.OlapSelectStatementExecutionContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@CdThreadSupport(CdThreadSupportLevel.THREAD_COMPATIBLE)
public class GFFactsTupleCacheMT extends GFAbstractFactsTupleCache {
   public GFFactsTupleCacheMT(OlapSelectStatementExecutionContext sContext) {
      super(sContext);
   }

   @Override
   protected Map<GFFactsEvalTuple, OlapScalarEntity> createMap() {
      // Created once from the base constructor and kept for the lifetime of the cache.
      return new ConcurrentHashMap<>();
   }
}
