package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The prefetch round of the parallel iterator guts, between the pool thread ending it and the
 * consumer.
 */
class GFIteratorGutsMT_Test {

  @Test
  void theConsumerEndingARoundSeesWhereTheSetIteratorStands() throws Exception {
    ExecutorService pool = Executors.newSingleThreadExecutor();
    int stale = 0;
    try {
      for (int round = 0; round < 100_000; round++) {
        GFIteratorGutsMT_.Prefetch prefetch = new GFIteratorGutsMT_.Prefetch();
        pool.submit(() -> prefetch.onBatchExecutedDone(0, 7, true));
        while (prefetch.retrieveBatch(0) != null) {
          // no batch in this round
        }
        if (prefetch.iTupleOrdinal != 7 || !prefetch.setIterationDone) {
          stale++;
        }
      }
    } finally {
      pool.shutdown();
    }

    assertEquals(0, stale);
  }
}
