/*
 * Backs the facts tuple cache with a plain HashMap, for use by one thread at a time, since neither
 * lookups nor computeIfAbsent synchronize on it.
 */
package rallemex.iccube.olap.eval.execinstr.gf.context.factcache;

import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFFactsEvalTuple;
import rallemex.iccube.olap.eval.select.context.OlapSelectStatementExecutionContext;

import java.util.HashMap;
import java.util.Map;

public class GFFactsTupleCacheST extends GFAbstractFactsTupleCache {
   public GFFactsTupleCacheST(OlapSelectStatementExecutionContext sContext) {
      super(sContext);
   }

   @Override
   protected Map<GFFactsEvalTuple, OlapScalarEntity> createMap() {
      return new HashMap<>();
   }
}
