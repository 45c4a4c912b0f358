/*
 * Runs the crossjoin in parallel by splitting it on the item positions of the first list iterator,
 * giving each position its own copy of theOne restricted to that position. Worker threads prefetch
 * upcoming positions. Each task returns a bounded list of tuples, plus the iterator when more
 * tuples remain. The calling thread serves positions in increasing order: first from the
 * prefetched list, then by continuing the returned or freshly built iterator. Finished copies go
 * into a shared cache for reuse at later positions. Reaching the item limit or getting a null
 * prefetch result sets the stop flag, which also makes running prefetch tasks give up.
 */
package rallemex.iccube.collection.olapiterator.fastcj;

import rallemex.common.collection.CdPair;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.exception.OlapException;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.select.context.OlapFastCrossjoinContext;
import rallemex.iccube.olap.loggers.OlapLoggers;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class CjFastActualParallelIteratorNG implements CjFastActualBaseIterator {

  public static final AtomicInteger TEST_RESET_COUNT = new AtomicInteger();
  /**
   * These conditions are only for tests. While these values are not null, they override
   * the value of the corresponding property.
   */
  @Nullable
  public static Integer TEST_CJ_N_THREADS = null;
  @Nullable
  public static Integer TEST_CJ_MAX_PRECALCULATED = null;
  @Nullable
  public static Integer TEST_CJ_MAX_PRECALCULATED_TUPLES = null;

  /**
   * Each limit comes from the context unless the matching test override is set.
   */
  private final int threadCount;
  private final int maxPreCalculated;
  private final int maxPreCalculatedTuples;
  private final ExecutorService pool;

  private final OlapFastCrossjoinContext context;
  private final CjFastActualIterator theOne;
  private final int itemLimit;
  /**
   * Worker threads also release iterators here, hence the concurrent deque. push and poll both
   * work at the head, so the most recently released copy is reused first.
   */
  private final ConcurrentLinkedDeque<CjFastActualIterator> cachedIters;
  /**
   * Pending prefetch results keyed by first-iterator position; in the shown code only the thread
   * calling next and reset touches this map.
   */
  private final Int2ObjectOpenHashMap<Future<CdPair<CjFastActualIterator, List<OlapTuple>>>> prefetchedIters
          = new Int2ObjectOpenHashMap<>();
  /**
   * Position of the first iterator currently being served.
   */
  private int firstIterTupleIdx;
  private int currentMiniTuplesPos;
  private CjFastActualIterator currentIter;
  private List<OlapTuple> currentMiniTuples;
  private boolean stop;

  private int combinationCount = 0;

  private int statsFromIteration;
  private int statsFromPrefetched;
  private int statsCountPrefetched;
  private int statsCountPrefetchedAll;

  CjFastActualParallelIteratorNG(OlapFastCrossjoinContext context, CjFastActualIterator theOne, int itemLimit) {
    this.context = context;
    this.theOne = theOne;
    this.itemLimit = itemLimit;
    this.threadCount = TEST_CJ_N_THREADS == null ? context.getNeCjThreadCount() : TEST_CJ_N_THREADS;
    this.maxPreCalculated = TEST_CJ_MAX_PRECALCULATED == null ? context.getNeCjMaxPreCalculated() : TEST_CJ_MAX_PRECALCULATED;
    this.maxPreCalculatedTuples = TEST_CJ_MAX_PRECALCULATED_TUPLES == null ? context.getNeCjMaxPreCalculatedTuples() : TEST_CJ_MAX_PRECALCULATED_TUPLES;
    this.pool = Executors.newFixedThreadPool(threadCount);
    try {
      ((ThreadPoolExecutor) pool).prestartAllCoreThreads();
    } finally {
      // Registered in finally so the context shuts the pool down even if prestarting the threads
      // throws.
      context.registerHousekeeper(() -> {
        OlapLoggers.MDX_EVALUATION.debug("[fast-crossjoin] parallel iterator housekeeping");
        pool.shutdownNow();
      });
    }

    this.cachedIters = new ConcurrentLinkedDeque<>();
  }

  @Override
  public void reset() {
    TEST_RESET_COUNT.incrementAndGet();
    theOne.reset();
    firstIterTupleIdx = 0;
    currentMiniTuplesPos = 0;
    currentIter = null;
    currentMiniTuples = null;
    combinationCount = 0;
    stop = false;
    statsFromIteration = 0;
    statsFromPrefetched = 0;
    statsCountPrefetched = 0;
    statsCountPrefetchedAll = 0;
    prefetchedIters.clear();
    cachedIters.clear();
  }

  @Override
  public boolean isEmpty() {
    return theOne.isEmpty();
  }

  @Nullable
  @Override
  public OlapTuple next() {
    // An itemLimit of -1 means no limit. With itemLimit 10, the eleventh call returns null and
    // tells the context to stop calculating.
    if (itemLimit != -1 && combinationCount >= itemLimit) {
      setStopped();
      return null;
    }
    OlapTuple next = doNext();
    if (next != null) {
      ++combinationCount;
    }
    return next;
  }

  private void setStopped() {
    context.setStopCalculating();
    stop = true;
  }

  @Nullable
  public OlapTuple doNext() {
    if (!theOne.hasFirstItemAtPosition(firstIterTupleIdx)) {
      return null;
    }

    // Position 0 is built on this thread, because prefetching always starts after the current
    // position. This call also submits tasks for positions 1 onward.
    if (firstIterTupleIdx == 0 && currentIter == null) {
      // toNextIteratorAndPrefetch() may fail to obtain the next iterator if the thread is interrupted
      // so we must protect the while of this code
      toNextIteratorAndPrefetch();
      if (stop) {
        return null;
      }
      OlapTuple next = currentIter.next();
      if (next != null) {
        ++statsFromIteration;
        return next;
      }
      return moveToNextIterator();
    }

    // There are some calculated rows, move through them
    if (currentMiniTuples != null) {
      if (currentMiniTuplesPos < currentMiniTuples.size()) {
        statsFromPrefetched++;
        return currentMiniTuples.get(currentMiniTuplesPos++);
      }
      currentMiniTuples = null;
    }

    // We are extracting from the iterator, since there are no partially retrieved tuples
    ++statsFromIteration;
    // currentIter is null when a prefetch ran its position to the end, so that position's
    // exhausted list leads straight to the next position.
    OlapTuple next = (currentIter == null) ? null : currentIter.next();
    // If we are at the end of an iterator
    if (next == null) {
      return moveToNextIterator();
    }

    return next;
  }

  /**
   * Loops until some position yields a tuple, skipping positions whose prefetched list and
   * iterator are both empty, for example when the completers rejected every combination.
   */
  private OlapTuple moveToNextIterator() {
    while (true) {
      ++firstIterTupleIdx;
      if (!theOne.hasFirstItemAtPosition(firstIterTupleIdx)) {
        return null;
      }
      // toNextIteratorAndPrefetch() may fail to obtain the next iterator if the thread is interrupted
      // so we must protect the while of this code
      toNextIteratorAndPrefetch();
      if (stop) {
        return null;
      }
      if (currentMiniTuples != null && currentMiniTuplesPos < currentMiniTuples.size()) {
        statsFromPrefetched++;
        return currentMiniTuples.get(currentMiniTuplesPos++);
      }
      currentMiniTuples = null;
      ++statsFromIteration;
      OlapTuple next = (currentIter == null) ? null : currentIter.next();
      if (next != null) {
        return next;
      }
    }
  }

  private void toNextIteratorAndPrefetch() {

    // Tops the in-flight tasks up to maxPreCalculated, starting at the first position after the
    // current one that has not been submitted. Example: with maxPreCalculated 4, current position
    // 2 and positions 3 to 5 pending, one task is submitted, for position 6.
    int numberTasks = maxPreCalculated - prefetchedIters.size();
    if (numberTasks > 0) {
      int firstEmpty = firstIterTupleIdx;
      while (prefetchedIters.containsKey(++firstEmpty)) {
      }
      // Submission stops at the first position the first iterator does not have.
      for (int i = firstEmpty; i < firstEmpty + numberTasks && theOne.hasFirstItemAtPosition(i); ++i) {
        CjFastActualIterator iterator = getOrCreate(i);
        prefetchedIters.put(i, pool.submit(() -> doPrefetchedFirstN(iterator)));
      }
    }

    // End of current iterator
    releaseIter(currentIter);

    // We have to wait
    Future<CdPair<CjFastActualIterator, List<OlapTuple>>> future = prefetchedIters.get(firstIterTupleIdx);
    if (future != null) {
      prefetchedIters.remove(firstIterTupleIdx);
      try {
        CdPair<CjFastActualIterator, List<OlapTuple>> cache = future.get();
        // A null result means the task saw cancellation or the stop flag, so serving ends.
        if (cache == null) {
          currentIter = null;
          currentMiniTuples = null;
          setStopped();
        } else {
          currentIter = cache.fst;
          currentMiniTuples = cache.snd;
        }
      } catch (ExecutionException ex) {
        OlapLoggers.MDX_EVALUATION.error("[mdx] parallel non-empty crossjoin error", ex);
        Throwable actual = ex.getCause();
        // An OlapException from the task is rethrown unchanged; any other cause is wrapped with
        // the context's error context.
        if (actual instanceof OlapException olapError) {
          throw olapError;
        }
        if (actual != null) {
          throw new OlapEvaluationException(actual, context.getErrorContext(), OlapErrorCode.SELECT_EVAL_UNEXPECTED_ERROR, actual.getMessage());
        }
        throw new OlapEvaluationException(ex, context.getErrorContext(), OlapErrorCode.SELECT_EVAL_UNEXPECTED_ERROR, ex.getMessage());
      } catch (InterruptedException ex) {
        // An interrupt while waiting is handled like a stop: nothing more is served.
        OlapLoggers.MDX_EVALUATION.info("[mdx] parallel non-empty crossjoin interrupted");
        currentIter = null;
        currentMiniTuples = null;
        setStopped();
      }
    } else {
      // No task was submitted for this position (always the case for position 0), so its iterator
      // is built here with no prefetched list.
      currentIter = getOrCreate(firstIterTupleIdx);
      currentMiniTuples = null;
    }
    currentMiniTuplesPos = 0;
  }

  private void releaseIter(CjFastActualIterator iter) {
    if (iter != null) {
      cachedIters.push(iter);
    }
  }

  /**
   * Reuses a cached copy or copies theOne, then restricts it to the position and resets it so it
   * is ready for next.
   */
  private CjFastActualIterator getOrCreate(int tupleIdx) {
    CjFastActualIterator iter = cachedIters.poll();
    if (iter == null) {
      iter = theOne.newCopy();
    }
    iter.setIterateOnly(tupleIdx);
    iter.reset();
    return iter;
  }

  @Override
  public void doneForLog() {
    // Noop
  }

  @Nullable
  private CdPair<CjFastActualIterator, List<OlapTuple>> doPrefetchedFirstN(CjFastActualIterator iterator) {
    ++statsCountPrefetched;
    int count = 0;
    ArrayList<OlapTuple> miniTuples = new ArrayList<>();
    OlapTuple tuple;
    while ((tuple = iterator.next()) != null) {
      miniTuples.add(tuple);
      // Cancellation is checked once every 64 tuples rather than on every tuple: here count is 63,
      // 127, … while the 64th, 128th, … tuple is being added.
      if ((count & 63) == 63 && context.isCancelling()) {
        return null;
      }
      if (stop) {
        return null;
      }
      ++count;
      if (count > maxPreCalculatedTuples) {
        return new CdPair<>(iterator, miniTuples);
      }
    }
    // The position is exhausted, so the worker returns the copy to the cache itself.
    releaseIter(iterator);
    ++statsCountPrefetchedAll;
    return new CdPair<>(null, miniTuples);
  }

  @Override
  public void logInfo(Logger logger, String infoSize) {
    logger.info("[fast-crossjoin] (parallel)          configuration : " + CdStringUtils.formatForLogs(threadCount) + "/" + CdStringUtils.formatForLogs(maxPreCalculated) + "/" + CdStringUtils.formatForLogs(maxPreCalculatedTuples));
    logger.info("[fast-crossjoin] (parallel)           combinations : " + CdStringUtils.formatForLogs(combinationCount));
    logger.info("[fast-crossjoin] (parallel)         from iteration : "  + CdStringUtils.formatForLogs(statsFromIteration));
    logger.info("[fast-crossjoin] (parallel)        from prefetched : "  + CdStringUtils.formatForLogs(statsFromPrefetched));
    logger.info("[fast-crossjoin] (parallel)       count prefetched : "  + CdStringUtils.formatForLogs(statsCountPrefetched));
    logger.info("[fast-crossjoin] (parallel) count prefetched (all) : "  + CdStringUtils.formatForLogs(statsCountPrefetchedAll));
  }

}
