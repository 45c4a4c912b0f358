/*
 * Runs a fast-crossjoin tuple iterator on a separate producer thread, which pulls tuples in
 * batches and puts them into a bounded queue, while the calling thread takes batches and hands out
 * their tuples one at a time. The producer starts lazily on the first next after reset, and reset
 * must come first since it creates the queue. A batch with a null list marks the end, and an
 * optional item limit stops early. A producer failure is stored, the caller is interrupted, and
 * the error is rethrown on the caller's next call.
 */
package rallemex.iccube.collection.olapiterator.fastcj;

import com.google.common.util.concurrent.AtomicDouble;

import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.select.context.OlapFastCrossjoinContext;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class CjFastActualAsyncIterator implements CjFastActualBaseIterator
{
  public final static AtomicInteger TEST_RESET_COUNT = new AtomicInteger();
  /**
   * Shared by all instances: BATCH_COUNT is the queue capacity, read at reset, and BATCH_SIZE is
   * the tuples per batch, read when the producer starts.
   */
  public final static AtomicInteger BATCH_COUNT = new AtomicInteger(10);
  public final static AtomicInteger BATCH_SIZE = new AtomicInteger(100);

  private static int UID = 0;

  private final OlapFastCrossjoinContext context;

  private final CjFastActualIterator underlying;
  private final int itemLimit;

  // stats
  private final AtomicDouble statsCountSequential = new AtomicDouble();
  private final AtomicDouble statsCountTotalComb = new AtomicDouble();
  private final AtomicDouble statsCountEmptyFunctionCall = new AtomicDouble();
  private final AtomicDouble statsCountEmpty = new AtomicDouble();

  private final AtomicDouble combinationCount = new AtomicDouble();

  // state  
  private BlockingQueue<Batch> queue;
  private boolean producerStarted;
  private List<OlapTuple> miniTuples;
  private int miniTuplesPos;
  @Nullable
  private volatile RuntimeException doneOnError;
  private volatile boolean done;
  private Thread producer;

  CjFastActualAsyncIterator(OlapFastCrossjoinContext context,
                            CjFastActualIterator theOne, int itemLimit)
  {
    this.context = context;
    // The producer thread advances only this instance, obtained from theOne through newCopy.
    this.underlying = theOne.newCopy();
    this.itemLimit = itemLimit;
  }

  @Override
  public void reset()
  {
    TEST_RESET_COUNT.incrementAndGet();
    // Setting done before clearing lets the old producer leave its loop after a pending put, and
    // the join makes sure it no longer uses underlying before that is reset below.
    if (this.producer != null) {
      // Stops the producer of the previous pass; clearing lets a blocked put return.
      done = true;
      this.queue.clear();
      joinProducer();
    }
    this.doneOnError = null;
    this.underlying.reset();
    this.statsCountSequential.set(0);
    this.statsCountTotalComb.set(0);
    this.statsCountEmptyFunctionCall.set(0);
    this.statsCountEmpty.set(0);
    // A fresh queue hides batches left from the previous pass; with 10 batches of 100 tuples, at
    // most about 1000 tuples are buffered ahead of the caller.
    this.queue = new LinkedBlockingQueue<>(BATCH_COUNT.get());
    this.producerStarted = false;
    this.miniTuples = null;
    this.miniTuplesPos = 0;
    this.combinationCount.set(0);
    done = false;
  }

  @Override
  public boolean isEmpty()
  {
    return this.underlying.isEmpty();
  }

  @Override
  @Nullable
  public OlapTuple next()
  {
    rethrowProducerError();
    if (done) return null;
    // Example: with itemLimit 5, the sixth call sees combinationCount 5 and ends the iteration; -1
    // disables the limit.
    if (this.itemLimit != -1) {
      if (combinationCount.get() >= this.itemLimit) {
        done = true;
        return null;
      }
    }
    getOrComputeMiniTuples();
    // Null means the end marker arrived or waiting stopped on done or cancellation; a pending
    // producer error is thrown in preference to a normal end.
    if (miniTuples == null) {
      rethrowProducerError();
      done = true;
      return null;
    }
    // The batch is never empty here, because doComputeMiniTuples returns null instead of an empty
    // list.
    OlapTuple tuple = miniTuples.get(miniTuplesPos++);
    combinationCount.addAndGet(1);
    return tuple;
  }

  private void getOrComputeMiniTuples()
  {
    if (!producerStarted) {
      start();
    }
    // Keeps serving the current batch until all of its tuples are handed out.
    if (miniTuples != null) {
      if (miniTuplesPos < miniTuples.size()) return;
    }
    // ---
    while (!done && !context.isCancelling()) {
      try {
        Batch batch = queue.take();
        miniTuples = batch.tuples();
        miniTuplesPos = 0;
        return;
      } catch (InterruptedException e) {
        RuntimeException error = doneOnError;
        if (error != null) {
          OlapLoggers.MDX_EVALUATION.info("[fast-crossjoin] async. take interrupted on error ", error);
          throw error;
        }
        OlapLoggers.MDX_EVALUATION.info("[fast-crossjoin] async. take interrupted");
      }
    }
    miniTuples = null;
    miniTuplesPos = 0;
  }

  private void rethrowProducerError()
  {
    RuntimeException error = doneOnError;
    if (error == null) return;
    // Waits for the producer to end, then clears the interrupt it sent to this thread.
    joinProducer();
    Thread.interrupted();
    throw error;
  }

  /**
   * Waits until the thread has ended even if this thread is interrupted meanwhile, then restores
   * the interrupt flag so it is not lost.
   */
  private void joinProducer()
  {
    Thread thread = this.producer;
    if (thread == null) return;
    boolean interrupted = false;
    while (thread.isAlive()) {
      try {
        thread.join();
      } catch (InterruptedException e) {
        interrupted = true;
      }
    }
    if (interrupted) Thread.currentThread().interrupt();
  }

  private void start()
  {
    final Thread callerThread = Thread.currentThread();
    producerStarted = true;
    String threadUID = "FCJ-" + (UID++);
    OlapLoggers.MDX_EVALUATION.info("[fast-crossjoin] async. producer starting " + threadUID);
    producer = new Thread(() -> {
      // Lets the context stop the producer from outside by setting done and emptying the queue,
      // which frees room for a blocked put.
      context.registerHousekeeper(() -> {
        OlapLoggers.MDX_EVALUATION.info("[fast-crossjoin] async. producer " + threadUID + " housekeeping");
        done = true;
        queue.clear();
      });
      try {
        int batchSize = BATCH_SIZE.get();
        OlapLoggers.MDX_EVALUATION.info("[fast-crossjoin] async. producer started batch-size:" + batchSize);
        int batchId = 0;
        while (!done && !context.isCancelling()) {
          try {
            List<OlapTuple> tuples = doComputeMiniTuples(batchSize);
            Batch batch = new Batch(batchId++, tuples);
            // Blocks while the queue is full; the null end marker is queued as well, so the
            // consumer learns that the iteration finished.
            queue.put(batch);
            if (tuples == null) {
              OlapLoggers.MDX_EVALUATION.info("[fast-crossjoin] async. producer iteration completed");
              return;
            }
          } catch (InterruptedException e) {
            OlapLoggers.MDX_EVALUATION.info("[fast-crossjoin] async. producer put interrupted");
          }
        }
      } catch (RuntimeException ex) {
        OlapLoggers.MDX_EVALUATION.error("[fast-crossjoin] async. producer error", ex);
        doneOnError = ex;
        done = true;
        // Wakes the caller if it is blocked in take, so that it sees doneOnError.
        callerThread.interrupt();
      } finally {
        OlapLoggers.MDX_EVALUATION.info("[fast-crossjoin] async. producer completed");
      }
    }, threadUID);
    producer.start();
  }

  private List<OlapTuple> doComputeMiniTuples(int batchSize)
  {
    List<OlapTuple> batch = null;
    int count = 0;
    OlapTuple tuple;
    // Stops after batchSize tuples or at the source's end; cancellation is checked only when count
    // reaches a multiple of 100, and it can leave a partial batch.
    while (count < batchSize && (tuple = underlying.next()) != null) {
      if (batch == null) batch = new ArrayList<>();
      batch.add(tuple);
      ++count;
      if (count % 100 == 0) {
        if (context.isCancelling()) break;
      }
    }
    // The underlying iterator's stats counters are added once per non-empty batch; the
    // end-of-iteration call adds nothing.
    if (batch != null) {
      statsCountTotalComb.addAndGet(this.underlying.getStatsCountTotalComb());
      statsCountEmptyFunctionCall.addAndGet(this.underlying.getStatsCountEmptyFunctionCall());
      statsCountEmpty.addAndGet(this.underlying.getStatsCountEmpty());
    }
    return batch;
  }

  /**
   * Reports the counters gathered since the last reset, with infoSize appended to the members
   * line.
   */
  @Override
  public void logInfo(Logger logger, String infoSize)
  {
    logger.info(
        "[fast-crossjoin] (async) Combinations         : " + CdStringUtils.formatForLogs(combinationCount.get()));
    logger.info("[fast-crossjoin] (async) Total Members        : " + CdStringUtils.formatForLogs(
        statsCountTotalComb.get()) + infoSize);
    logger.info("[fast-crossjoin] (async) Empty Function Calls : " + CdStringUtils.formatForLogs(
        statsCountEmptyFunctionCall.get()));
    logger.info("[fast-crossjoin] (async) Empty Calls          : " + CdStringUtils.formatForLogs(
        statsCountEmpty.get()));
    logger.info("[fast-crossjoin] (async) Sequential Calls     : " + CdStringUtils.formatForLogs(
        statsCountSequential.get()));
  }

  // -- a null tuples list marks the end of the iteration
  record Batch(int id, @Nullable List<OlapTuple> tuples)
  {

  }
}
