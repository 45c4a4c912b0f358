/*
 * Produces the tuples of the crossjoin iterator `theOne` by splitting the work by the position of
 * the first iterator's item. Each position gets its own copy of `theOne` restricted to that
 * position, and its tuples are read in batches. The position being consumed is fetched on the
 * caller's thread. Later positions are prefetched on a ForkJoinPool and kept as futures in
 * `prefetchedBatches`, keyed by position. `next()` drains the current batch, then either continues
 * the same position or moves to the next one, taking its future's result or computing it inline.
 * `stopCalculations`, set on cancellation, on the item limit or on failure, blocks new submissions
 * and makes running batch fetches return null.
 */
package rallemex.iccube.collection.olapiterator.fastcj;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.select.context.OlapFastCrossjoinContext;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class CjFastActualParallelIteratorNew implements CjFastActualBaseIterator {
  public static boolean useIt = false;
  /**
   * When true, `sendToMTNextTasks` returns at once, so only the position submitted by
   * `doInitPhaseI` is fetched in the pool and later positions are computed inline.
   */
  private static boolean notMultithreaded = false;

  private final OlapFastCrossjoinContext context;

  private final CjFastActualIterator theOne;
  private final int itemLimit;
  private final MtPool pool;

  /**
   * Futures are only put, read and removed on the thread calling `next()`; pool threads only fill
   * the batches behind them.
   */
  private final Int2ObjectOpenHashMap<Future<PrefetchedObject>> prefetchedBatches = new Int2ObjectOpenHashMap<>();
  private final int defaultBatchSize;
  private final int firstIteratorBatchSize;

  private boolean stopCalculations;

  /**
   * -1 means `next()` has not run since construction or `reset()`; otherwise it is the position
   * whose batch is in `currentPrefetched`.
   */
  private int currentPrefetchedTupleIdx = -1;
  private PrefetchedObject currentPrefetched;
  private AtomicInteger countPrefetchedCalls = new AtomicInteger();
  private AtomicInteger countPrefetchedEmptyCalls = new AtomicInteger();
  private AtomicInteger countPrefetchedTuples = new AtomicInteger();
  private AtomicInteger countPrefetchedDurationMs = new AtomicInteger();
  /**
   * Counts calls to `next()`; it is compared with `itemLimit` to end iteration.
   */
  private int nextCount;

  public CjFastActualParallelIteratorNew(OlapFastCrossjoinContext context, CjFastActualIterator theOne, int itemLimit) {
    this.context = context;
    this.theOne = theOne;
    // A negative limit means unlimited.
    this.itemLimit = itemLimit < 0 ? Integer.MAX_VALUE : itemLimit;
    // For example, with `itemLimit` 50 both batch sizes become 50; with no limit they are 1000 for
    // position 0 and 100 for the other positions.
    this.firstIteratorBatchSize = Math.min(this.itemLimit, 1000);
    this.defaultBatchSize = Math.min(this.itemLimit, 100);
    pool = new MtPool(context);
  }

  @Override
  public void doneForLog() {
  }

  @Override
  public void reset() {
    theOne.reset();
    stopCalculations = false;
    currentPrefetchedTupleIdx = -1;
    currentPrefetched = null;
    prefetchedBatches.clear();
    nextCount = 0;

    countPrefetchedCalls.set(0);
    countPrefetchedEmptyCalls.set(0);
    countPrefetchedTuples.set(0);
    countPrefetchedDurationMs.set(0);
  }

  @Override
  public boolean isEmpty() {
    return theOne.isEmpty();
  }

  @Override
  public OlapTuple next() {
    // The first call starts the work, and position 1 is submitted to the pool at that point.
    if (currentPrefetchedTupleIdx == -1) {
      currentPrefetchedTupleIdx = 0;
      currentPrefetched = doInitPhaseI();
    }

    if (currentPrefetched == null) {
      return null;
    }

    // The count is compared before it is incremented. With `itemLimit` 10, the first eleven calls
    // go on and the twelfth ends iteration; `stopCalculations` then makes pool tasks abandon their
    // batches.
    if (nextCount++ > itemLimit) {
      currentPrefetched = null;
      stopCalculations = true;
      return null;
    }

    // Position 0 keeps the larger first batch size and is refilled inline while its iterator
    // reports more batches.
    if (currentPrefetchedTupleIdx == 0) {
      if (!currentPrefetched.hasNext() && currentPrefetched.hasNextBatch()) {
        currentPrefetched = doPrefetch(currentPrefetched.iter, 0, firstIteratorBatchSize);
      }

      if (currentPrefetched == null) {
        return null;
      }

      if (currentPrefetched.hasNext()) {
        return currentPrefetched.next();
      }
    }

    // The loop is needed because a batch can hold no tuples, for example `EMPTY` for a position
    // that yielded nothing, so it advances until a tuple is found or the positions run out.
    while (true) {
      if (currentPrefetched.hasNext()) {
        return currentPrefetched.next();
      }

      try {
        calculateNextPrefetch();
      } catch (ExecutionException | InterruptedException e) {
        currentPrefetched = null;
        stopCalculations = true;
        throw new RuntimeException(e);
      }
      if (currentPrefetched == null) {
        return null;
      }
    }
  }

  /**
   * Returns null when position 0 has no first item. Position 1 is submitted before position 0 is
   * fetched inline, so both run at the same time.
   */
  private PrefetchedObject doInitPhaseI() {
    CjFastActualIterator iteratorAtZero = createIteratorFor(currentPrefetchedTupleIdx);
    if (iteratorAtZero == null) {
      return null;
    }

    int secondPrefetchedTupleIdx = currentPrefetchedTupleIdx + 1;
    CjFastActualIterator iterAtTupleIdx = createIteratorFor(secondPrefetchedTupleIdx);

    if (iterAtTupleIdx != null) {
      submitToPool(iterAtTupleIdx, secondPrefetchedTupleIdx, defaultBatchSize);
    }

    return doPrefetch(iteratorAtZero, currentPrefetchedTupleIdx, firstIteratorBatchSize);
  }


  private void submitToPool(@Nullable CjFastActualIterator iterAtTupleIdx, int firstIteratorTupleIdx, int prefetchSize) {
    submitToPool(iterAtTupleIdx, firstIteratorTupleIdx, null, prefetchSize);
  }

  /**
   * A non-null `miniTuples` is the list of a finished but not yet consumed batch. Appending to it
   * and replacing its future keeps every tuple of that position in order in one batch.
   */
  private void submitToPool(@Nullable CjFastActualIterator iterator, int firstIterTupleIdx, @Nullable List<OlapTuple> miniTuples, int prefetchSize) {
    if (iterator == null || stopCalculations) {
      return;
    }

    Future<PrefetchedObject> submitted = pool.submit(() -> doPrefetchAndAddToList(iterator, firstIterTupleIdx, miniTuples, prefetchSize));
    prefetchedBatches.put(firstIterTupleIdx, submitted);
  }

  /**
   * Precondition: the current batch is drained. Either the same position continues with a new
   * inline batch, or the finished position's future is dropped and the next position's future
   * result is used, or that position is computed inline if it has no future.
   */
  private void calculateNextPrefetch() throws ExecutionException, InterruptedException {
    if (currentPrefetched.hasNext()) {
      throw new RuntimeException();
    }

    if (currentPrefetched.hasNextBatch()) {
      sendToMTNextTasks(currentPrefetchedTupleIdx + 1);
      currentPrefetched = doPrefetch(currentPrefetched.iter, currentPrefetched.firstIterTupleIdx, defaultBatchSize);
    } else {
      // The post-increment removes the finished position's key and then advances to the next
      // position.
      prefetchedBatches.remove(currentPrefetchedTupleIdx++);
      // If the next position has no first item, no later work is needed, so all pending futures
      // are forgotten and iteration ends.
      if (!theOne.hasFirstItemAtPosition(currentPrefetchedTupleIdx)) {
        prefetchedBatches.clear();
        currentPrefetched = null;
        return;
      }

      Future<PrefetchedObject> fut = prefetchedBatches.get(currentPrefetchedTupleIdx);
      // Lookahead tasks are submitted before blocking on `fut.get()`, so the pool keeps working
      // while this thread waits.
      sendToMTNextTasks(currentPrefetchedTupleIdx + 1);
      if (fut == null) {
        CjFastActualIterator iterAtOne = createIteratorFor(currentPrefetchedTupleIdx);
        currentPrefetched = doPrefetch(iterAtOne, currentPrefetchedTupleIdx, defaultBatchSize);
      } else {
        currentPrefetched = fut.get();
      }
    }
  }

  private void sendToMTNextTasks(int startTupleIdx) throws ExecutionException, InterruptedException {
    // Nothing more is submitted when over 100 futures are pending, when multithreading is off, or
    // when more tuples than `itemLimit` have already been prefetched.
    if (prefetchedBatches.size() > 100 || notMultithreaded || countPrefetchedTuples.get() > itemLimit) {
      return;
    }

    // Free slots are started pool threads minus busy ones; each submission uses one, and the loop
    // stops at zero or at the first position with no item.
    int numberOfParallelTasks = pool.getNumberOfParallelTasks();

    // The loop starts two positions after the current one. The next position is normally already
    // submitted; if it is not, `calculateNextPrefetch` computes it inline.
    for (int i = startTupleIdx + 1; theOne.hasFirstItemAtPosition(i) && numberOfParallelTasks > 0; i++) {
      Future<PrefetchedObject> future = prefetchedBatches.get(i);
      if (future == null) {
        CjFastActualIterator iterAtTupleIdx = createIteratorFor(i);
        submitToPool(iterAtTupleIdx, i, defaultBatchSize);
        --numberOfParallelTasks;
      } else if (future.isDone()) {
        PrefetchedObject res = future.get();

        if (res != null && res.hasNextBatch()) {
          if (res.iter == null || res.list == null) {
            throw new RuntimeException();
          }

          if (i != res.firstIterTupleIdx) {
            throw new CdShouldNotBeHereProgrammingException();
          }
          // continue the unfinished batch of this position in the pool
          submitToPool(res.iter, i, res.list, defaultBatchSize);
          --numberOfParallelTasks;
        }
      }
    }
  }

  @Override
  public void logInfo(Logger logger, String infoSize) {
  }

  @Nullable
  private CjFastActualIterator createIteratorFor(int firstIteratorTupleIdx) {
    if (!theOne.hasFirstItemAtPosition(firstIteratorTupleIdx)) {
      return null;
    }
    CjFastActualIterator iter = theOne.newCopy();
    iter.setIterateOnly(firstIteratorTupleIdx);
    iter.reset();
    return iter;
  }

  @Nullable
  private PrefetchedObject doPrefetch(CjFastActualIterator iterator, int firstIterTupleIdx, int prefetchSize) {
    if (iterator == null || stopCalculations) {
      return null;
    }

    return doPrefetchAndAddToList(iterator, firstIterTupleIdx, null, prefetchSize);
  }

  @Nullable
  private PrefetchedObject doPrefetchAndAddToList(CjFastActualIterator iterator, int firstIterTupleIdx, @Nullable List<OlapTuple> miniTuples, int prefetchSize) {
    long startNanos = System.nanoTime();

    OlapTuple tuple;
    int count = 0;
    while ((tuple = iterator.next()) != null) {
      // The list is created lazily, so a position with no tuples yields the shared `EMPTY` object.
      if (miniTuples == null) {
        miniTuples = new ArrayList<>();
      }
      miniTuples.add(tuple);

      // Cancellation is polled once per 64 tuples, when `count` is 63, 127, 191 and so on.
      if ((count & 0x3f) == 63 && context.isCancelling()) {
        stopCalculations = true;
        return null;
      }

      if (stopCalculations) {
        return null;
      }
      count++;

      // The check follows the increment, so with `prefetchSize` 100 the batch is returned after
      // its 101st tuple.
      if (count > prefetchSize) {
        return buildPrefetchedObject(iterator, firstIterTupleIdx, miniTuples, true, startNanos);
      }
    }

    return buildPrefetchedObject(null, firstIterTupleIdx, miniTuples, false, startNanos);
  }

  private PrefetchedObject buildPrefetchedObject(CjFastActualIterator iterator, int firstIterTupleIdx, List<OlapTuple> miniTuples, boolean hasNextBatch, long startNanos) {
    // The statistics counters are atomic because pool threads call this concurrently; the duration
    // is truncated to whole milliseconds.
    int duration = (int) TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos);
    countPrefetchedDurationMs.addAndGet(duration);
    countPrefetchedCalls.incrementAndGet();

    if (miniTuples == null) {
      countPrefetchedEmptyCalls.incrementAndGet();
      return PrefetchedObject.EMPTY;
    }

    countPrefetchedTuples.addAndGet(miniTuples.size());

    return new PrefetchedObject(firstIterTupleIdx, iterator, miniTuples, hasNextBatch, duration);
  }

  /**
   * One batch of tuples for one position; `pos` is the read cursor, and `iter` is set only when
   * `hasNextBatch` is true.
   */
  static class PrefetchedObject {
    static final PrefetchedObject EMPTY = new PrefetchedObject(-1, null, Collections.emptyList(), false, System.nanoTime());

    final int firstIterTupleIdx;
    @Nullable
    final CjFastActualIterator iter;
    final List<OlapTuple> list;
    final boolean hasNextBatch;
    private final long durationMS;

    int pos = 0;

    public PrefetchedObject(int firstIterTupleIdx, @Nullable CjFastActualIterator iter, List<OlapTuple> list, boolean hasNextBatch, long durationMS) {
      this.durationMS = durationMS;
      this.firstIterTupleIdx = firstIterTupleIdx;
      this.iter = iter;
      this.list = list;
      this.hasNextBatch = hasNextBatch;
    }

    public boolean isEmpty() {
      return list.isEmpty();
    }

    public OlapTuple next() {
      return list.get(pos++);
    }

    public boolean hasNext() {
      return pos < list.size();
    }

    public boolean hasNextBatch() {
      return hasNextBatch;
    }
  }

  /**
   * Wraps a ForkJoinPool sized by the context's thread count; `activeTasks` counts the tasks
   * currently inside `call()`.
   */
  static class MtPool {
    private final AtomicInteger activeTasks = new AtomicInteger();
    private final ForkJoinPool pool;

    public MtPool(OlapFastCrossjoinContext context) {
      pool = new ForkJoinPool(context.getNeCjThreadCount());
    }

    public int activeTasks() {
      return activeTasks.get();
    }

    public Future<PrefetchedObject> submit(Callable<PrefetchedObject> task) {
      return pool.submit(() -> {
        try {
          activeTasks.incrementAndGet();
          return task.call();
        } finally {
          activeTasks.decrementAndGet();
        }
      });
    }

    public int getNumberOfParallelTasks() {
      return pool.getPoolSize() - pool.getActiveThreadCount();
    }
  }

}
