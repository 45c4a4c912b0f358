package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.olap.eval.execinstr.gf.executors.set.parallel.GFParallelLambdaContext;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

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

  @Test
  void aFailingBatchReachesTheConsumer() {
    GFIteratorGutsMT_.Prefetch prefetch = new GFIteratorGutsMT_.Prefetch();
    // a context without a statement: the batch task fails before its accept test
    GFParallelLambdaContext pContext = new GFParallelLambdaContext(null, null, null, null, 1, null, null, 0, null);
    // run as the pool runs it, which keeps what the task throws in the future nobody reads
    new FutureTask<>(new GFIteratorGutsMT_.PrefetchBatchTask(pContext, prefetch, new GFIteratorGutsMT_.Batch(0, 0), null), null).run();

    assertThrows(NullPointerException.class, () -> prefetch.retrieveBatch(0));
  }
}
