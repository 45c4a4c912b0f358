/*
 * Collects timing and volume statistics for loading the facts of one measure group of a cube, and
 * renders them as a plain-text report. The loading code calls the on* callbacks as batches are
 * processed. Each callback adds to atomic counters, so the callbacks themselves take no lock. Only
 * the resolve-member cache stats, merged through reportResolveMemberCacheStats, are guarded by
 * their own lock, which print also takes while rendering them. The first onFullProcessed call
 * resets the start time and every call moves the completion time, so elapsed time, rates and
 * averages are known only after rows were processed.
 */
package rallemex.iccube.olap.schema.stats;

import rallemex.common.cache.CdLRUCacheStats;
import rallemex.common.utils.CdStringUtils;
import rallemex.common.utils.CdTimeUtils;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.facts.OlapBuilderFacts;
import rallemex.iccube.builder.executor.rowprocessing.OlapBuilderTableRowProcessingTaskExecutor;
import rallemex.iccube.builder.model.def.IOlapBuilderDataViewLinksDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.iccube.builder.model.def.IOlapBuilderMeasureDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.def.OlapBuilderDataViewLinksType;
import rallemex.iccube.olap.component.context.IOlapContextLoggers;
import rallemex.iccube.olap.cube.OlapRegularCube;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class OlapSchemaFactsBuilderStats {
    /**
     * Row interval for progress logging: each time the running row total reaches the next
     * threshold, onFullProcessed samples the processing queue and logs once, then raises the
     * threshold by 100,000.
     */
    public static final int            BOUND_CHECK                  = 100_000;

    private final       String         configuration;
    private final       String         facts;
    private final       int            colCount;
    private final       String         colCountSource;
    /**
     * Set at construction, then overwritten once by the first onFullProcessed, so the start
     * reflects when the first batch began rather than when this object was built.
     */
    private final       AtomicLong     startTimeMS                  = new AtomicLong();
    /**
     * -1 means no batch processed yet; every getter and formatter that reads it checks for -1
     * before using it.
     */
    private final       AtomicLong     completionTimeMS             = new AtomicLong();
    /**
     * Guards the one-time start-time reset; compareAndSet lets exactly one caller win even when
     * several first calls race.
     */
    private final       AtomicBoolean  firstCall                    = new AtomicBoolean();
    private final       AtomicLong     callCount                    = new AtomicLong();
    private final       AtomicLong     rowCount                     = new AtomicLong();
    /**
     * fullNS, resolveNS and pageNS are sums of the per-call durations reported by callers, not
     * wall-clock spans, so they are shown next to the elapsed time but are not the same figure.
     */
    private final       AtomicLong     fullNS                       = new AtomicLong();
    private final       AtomicLong     resolveNS                    = new AtomicLong();
    private final       AtomicLong     pageNS                       = new AtomicLong();
    private final       AtomicLong     pageLockCount                = new AtomicLong();
    private final       AtomicLong     pageLockNS                   = new AtomicLong();
    /**
     * Next row total at which progress is logged; it starts at BOUND_CHECK and only ever moves
     * forward by BOUND_CHECK per crossing.
     */
    private final       AtomicLong     boundCheck                   = new AtomicLong();
    /**
     * Sum and count of the sampled queue sizes, used only to report their average in
     * formatTaskQueue.
     */
    private final       AtomicLong     queueTaskCountSum            = new AtomicLong();
    private final       AtomicLong     queueTaskCountCount          = new AtomicLong();

    private final       Object         reportedResolveMemberCacheStatsLOCK = new Object();
    /**
     * Merged per-dimension cache stats; null until the first successful report.
     */
    private @Nullable   CdLRUCacheStats[] reportedResolveMemberCacheStats;
    /**
     * Once set, later reports are ignored and print shows this message instead of the stats.
     */
    private @Nullable   String            reportedResolveMemberCacheStatsError;

    /**
     * The column count prefers the data view's own count. A value of -1 from it means that count
     * is unavailable, so the count is estimated from measures and mapped dimensions, and the
     * source label records which path was taken.
     */
    public OlapSchemaFactsBuilderStats(String configuration, OlapRegularCube cube, OlapBuilderFacts facts) {
        this.configuration = configuration;
        this.facts = cube.getNameX() + "." + facts.getMeasureGroupName();
        IOlapBuilderTabularDataDef tab = facts.getDataView();
        if (tab != null) {
            int count = tab.getSelectedColumnsCountForStats();
            if (count != -1) {
                this.colCount = count;
                this.colCountSource = "table";
            } else {
                this.colCount = estimateColCountFromOlapEntities(facts);
                this.colCountSource = "measures (table-error)";
            }
        } else {
            this.colCount = estimateColCountFromOlapEntities(facts);
            this.colCountSource = "measures";
        }
        // firstCall is false here so the first onFullProcessed replaces the construction-time
        // start; completion stays -1 until then.
        firstCall.set(false);
        startTimeMS.set(System.currentTimeMillis());
        completionTimeMS.set(-1);
        boundCheck.set(BOUND_CHECK);
    }

    /**
     * Counts one column per measure plus one per dimension whose link is present and not
     * NOT_MAPPED. For example, 3 measures and 4 dimensions, one unmapped and one with a null link,
     * give 3 + 2 = 5. Any RuntimeException while reading the definitions is logged and yields -1,
     * which print shows unchanged.
     */
    private static int estimateColCountFromOlapEntities(OlapBuilderFacts facts) {
        try {
            int colCount = 0;
            List<IOlapBuilderMeasureDef> measures =  facts.getMeasures();
            colCount += measures.size();
            Map<IOlapBuilderDimensionDef, IOlapBuilderDataViewLinksDef> links = facts.getDimensionMap();
            for (IOlapBuilderDataViewLinksDef value : links.values()) {
                if (value != null) {
                    OlapBuilderDataViewLinksType linkType = value.getType();
                    if (linkType != OlapBuilderDataViewLinksType.NOT_MAPPED) {
                        colCount += 1;
                    }
                }
            }
            return colCount;
        } catch (RuntimeException ex) {
            OlapLoggers.BUILDER.error("[facts] could not determine col-count : " + facts.getMeasureGroupName(), ex);
            return -1;
        }
    }

    public String getName() {
        return facts;
    }

    /**
     * Returns -1 until the first onFullProcessed; otherwise completion minus start, e.g. a start
     * of 1,000 and a completion of 4,500 give 3,500 ms.
     */
    public long getElapsedTimeMS() {
        long completionTime = completionTimeMS.get();
        if (completionTime == -1) {
            return -1;
        }
        return completionTime - startTimeMS.get();
    }

    /**
     * Builds the report only when debug logging is on, since print walks every counter and cache
     * stat. A failure while building it is logged as a warning and is not passed to the caller.
     */
    public void onFactsProcessingCompleted(IOlapContextLoggers loggers) {
        Logger logger = loggers.builder();
        if (!logger.isDebugEnabled()) {
            return;
        }
        try {
            logger.debug("[builder] facts processing completed : " + facts + "\n" + print(null).toString());
        } catch (RuntimeException ex) {
            logger.warn("unexpected error while generating loading stats", ex);
        }
    }

    /**
     * Called per processed batch with its row count and duration in nanoseconds. The first call
     * back-dates the start by that duration, e.g. now at 10,000 ms with ns of 2,000,000,000 gives
     * a start of 8,000 ms.
     */
    public void onFullProcessed(OlapBuilderContext builderContext, int rowCount, long ns) {
        long nowMS = System.currentTimeMillis();
        if (firstCall.compareAndSet(false, true)) {
            startTimeMS.set(nowMS - TimeUnit.NANOSECONDS.toMillis(ns));
        }
        completionTimeMS.set(nowMS);
        fullNS.addAndGet(ns);
        callCount.incrementAndGet();
        // The returned total includes this batch and any rows added by other callers, and it is
        // this total that the threshold test below checks.
        long totalRows = this.rowCount.addAndGet(rowCount);

        // every BOUND_CHECK rows : sample the processing queue size and log the progress
        long boundCheckValue = boundCheck.get();
        if (totalRows >= boundCheckValue) {
            // compareAndSet lets only the caller that still sees the old threshold advance it, so
            // one crossing logs once. The threshold moves by a single step even when the total
            // jumped past several, e.g. a total of 250,000 against 100,000 moves it to 200,000,
            // and the next call logs again.
            if (boundCheck.compareAndSet(boundCheckValue, boundCheckValue + BOUND_CHECK)) {
                OlapBuilderTableRowProcessingTaskExecutor e = builderContext.getBuilderProcessingExecutorX();
                // With no executor the threshold has still advanced, so that step passes without a
                // queue sample or log line.
                if (e != null) {
                    int taskCount = e.getQueuedTaskCount();
                    queueTaskCountSum.addAndGet(taskCount);
                    queueTaskCountCount.incrementAndGet();
                    if (OlapLoggers.BUILDER.isInfoEnabled()) {
                        OlapLoggers.BUILDER.info("[facts] " + facts + " has processed [" + totalRows + "] rows [processing-queue:" + taskCount + "]");
                    }
                }
            }
        }
    }

    public void onResolveProcessed(long ns) {
        resolveNS.addAndGet(ns);
    }

    public void onPageProcessed(long ns) {
        pageNS.addAndGet(ns);
    }

    public void onPageLock() {
        pageLockCount.incrementAndGet();
    }

    public void onPageLockNS(long ns) {
        pageLockNS.addAndGet(ns);
    }

    /**
     * A new SimpleDateFormat is built on every call, so no formatter instance is shared between
     * threads; the pattern carries no year.
     */
    private static String formatTime(Date timestamp){
        return new SimpleDateFormat("MMM-dd HH:mm:ss").format(timestamp);
    }

    public String formatStartTime() {
        long ms = startTimeMS.get();
        return formatTime(new Date(ms));
    }

    /**
     * Returns the text -1 when no batch has completed, matching the stored sentinel.
     */
    public String formatCompletionTime() {
        long ms = completionTimeMS.get();
        if (ms == -1) {
            return "-1";
        }
        return formatTime(new Date(ms));
    }

    public String formatElapsedTime() {
        long ms = getElapsedTimeMS();
        if (ms == -1) {
            return "-1";
        }
        return CdTimeUtils.formatMillis(ms);
    }

    /**
     * Average rows per onFullProcessed call by integer division, e.g. 250,000 rows over 100 calls
     * give 2500; -1 before any call.
     */
    private String formatBatchSize() {
        long calls = callCount.get();
        long rows = rowCount.get();
        if (calls == 0) {
            return "-1";
        }
        return "" + (int) (rows / calls);
    }

    /**
     * Rows per second from the elapsed time: 500,000 rows in 2,000 ms give 1,000 * 500,000 / 2,000
     * = 250,000. Zero elapsed would divide by zero and -1 means not finished, so both are shown as
     * -1.
     */
    private String formatRowsSec() {
        long elapsedMS = getElapsedTimeMS();
        if (elapsedMS == 0 || elapsedMS == -1) {
            return "-1";
        }
        return CdStringUtils.formatNice(1_000L * rowCount.get() / elapsedMS);
    }

    /**
     * Average sampled queue size, truncated by integer division; -1 when no progress sample was
     * taken, e.g. under 100,000 rows or with no executor.
     */
    private String formatTaskQueue() {
        long count = queueTaskCountCount.get();
        if (count == 0) {
            return "-1";
        }
        return "" + queueTaskCountSum.get() / queueTaskCountCount.get();
    }

    /**
     * Merges each new report into the accumulated array under the lock. After the first failure
     * the error sticks: later reports return immediately and the accumulated stats stay as they
     * were.
     */
    public void reportResolveMemberCacheStats(CdLRUCacheStats stats[]) {
        synchronized (reportedResolveMemberCacheStatsLOCK) {
            if (reportedResolveMemberCacheStatsError != null) {
                return;
            }
            try {
                reportedResolveMemberCacheStats = CdLRUCacheStats.merge(reportedResolveMemberCacheStats, stats);
            } catch (RuntimeException ex) {
                OlapLoggers.BUILDER.error("[stats] could not report resolve member cache stats", ex);
                reportedResolveMemberCacheStatsError = "stats on error (check logs for more details) : " + ex.getMessage();
            }
        }
    }

    /**
     * Appends the report to the given builder, or to a new one when null, and returns it. The
     * cache section appears only if stats were reported or an error was recorded, and it is read
     * under the same lock that reportResolveMemberCacheStats uses.
     */
    public StringBuilder print(@Nullable StringBuilder sb) {
        if (sb == null) {
            sb = new StringBuilder();
        }

        OlapSchemaStats.println(sb, "");
        OlapSchemaStats.println(sb, "  Start Time         : " + formatStartTime());
        OlapSchemaStats.println(sb, "  Completion Time    : " + formatCompletionTime());
        OlapSchemaStats.println(sb, "");
        OlapSchemaStats.println(sb, "  Configuration      : " + configuration);
        OlapSchemaStats.println(sb, "");
        OlapSchemaStats.println(sb, "  Elapsed            : " + formatElapsedTime());
        OlapSchemaStats.println(sb, "  - whole processing : " + CdTimeUtils.formatNanos(fullNS.get()));
        OlapSchemaStats.println(sb, "  - resolve members  : " + CdTimeUtils.formatNanos(resolveNS.get()));
        OlapSchemaStats.println(sb, "  - index & columns  : " + CdTimeUtils.formatNanos(pageNS.get()));
        OlapSchemaStats.println(sb, "");
        OlapSchemaStats.println(sb, "  Page Lock Time     : " + CdTimeUtils.formatNanos(pageLockNS.get()));
        OlapSchemaStats.println(sb, "  Page Lock Count    : " + pageLockCount.get());
        OlapSchemaStats.println(sb, "");
        OlapSchemaStats.println(sb, "  Batch Size         : " + formatBatchSize());
        OlapSchemaStats.println(sb, "");
        OlapSchemaStats.println(sb, "  Rows Count         : " + CdStringUtils.formatNice(rowCount.get()));
        OlapSchemaStats.println(sb, "  Rows/Sec           : " + formatRowsSec());
        OlapSchemaStats.println(sb, "");
        OlapSchemaStats.println(sb, "  Row Col. Count     : " + colCount + " [" + colCountSource + "]");
        OlapSchemaStats.println(sb, "");
        OlapSchemaStats.println(sb, "  Task Queue         : " + formatTaskQueue());

        synchronized (reportedResolveMemberCacheStatsLOCK) {
            if (reportedResolveMemberCacheStatsError != null) {
                OlapSchemaStats.println(sb, "");
                OlapSchemaStats.println(sb, "  RM. Cache Error    : " + reportedResolveMemberCacheStatsError);
            } else if (reportedResolveMemberCacheStats != null) {
                long resolveMemberNil        = getResolveMemberNil(reportedResolveMemberCacheStats);
                long resolveMemberPrevHit    = getResolveMemberPrevHit(reportedResolveMemberCacheStats);
                long resolveMemberCacheHit   = getResolveMemberCacheHit(reportedResolveMemberCacheStats);
                long resolveMemberCacheMiss  = getResolveMemberCacheMiss(reportedResolveMemberCacheStats);
                // The total is the sum of the four outcome counts over all dimensions.
                long resolveMemberCacheTotal = resolveMemberNil + resolveMemberPrevHit + resolveMemberCacheHit + resolveMemberCacheMiss;
                OlapSchemaStats.println(sb, "");
                OlapSchemaStats.println(sb, "  RM. Nil            : " + CdStringUtils.formatNice(resolveMemberNil));
                OlapSchemaStats.println(sb, "  RM. Prev. Hit      : " + CdStringUtils.formatNice(resolveMemberPrevHit));
                OlapSchemaStats.println(sb, "  RM. Cache Hit      : " + CdStringUtils.formatNice(resolveMemberCacheHit));
                OlapSchemaStats.println(sb, "  RM. Cache Miss     : " + CdStringUtils.formatNice(resolveMemberCacheMiss));
                OlapSchemaStats.println(sb, "  RM. Total          : " + CdStringUtils.formatNice(resolveMemberCacheTotal));

                // Column widths start at the header width (6, or 2 for LT) and grow to the longest
                // formatted value, so every row lines up with the header.
                int dimNameLenMax   = 6;
                int typeInfoLenMax  = 6;
                int ltLenMax        = 2;
                int nilLenMax       = 6;
                int prevHitLenMax   = 6;
                int cacheHitLenMax  = 6;
                int cacheMissLenMax = 6;
                OlapSchemaStats.println(sb, "");
                for (int i = 0; i < reportedResolveMemberCacheStats.length; i++) {
                    CdLRUCacheStats stats = reportedResolveMemberCacheStats[i];
                    typeInfoLenMax  = Math.max(typeInfoLenMax,  stats.getTypeInfo().length());
                    dimNameLenMax   = Math.max(dimNameLenMax,   stats.getName().length());
                    nilLenMax       = Math.max(nilLenMax,       CdStringUtils.formatNice(stats.getResolveMemberNil()).length());
                    prevHitLenMax   = Math.max(prevHitLenMax,   CdStringUtils.formatNice(stats.getResolveMemberPrevHit()).length());
                    cacheHitLenMax  = Math.max(cacheHitLenMax,  CdStringUtils.formatNice(stats.getResolveMemberCacheHit()).length());
                    cacheMissLenMax = Math.max(cacheMissLenMax, CdStringUtils.formatNice(stats.getResolveMemberCacheMiss()).length());
                }
                // %Ns pads on the left, so all columns are right-aligned; e.g. a longest dimension
                // name of 9 characters gives %9s for the first column.
                String format = "%" + dimNameLenMax + "s | %" + typeInfoLenMax + "s | %" + ltLenMax + "s | %" + nilLenMax
                        + "s | %" + prevHitLenMax + "s | %" + cacheHitLenMax + "s | %" + cacheMissLenMax + "s";
                OlapSchemaStats.println(sb, "");
                OlapSchemaStats.println(sb, String.format("  RM. Cache Dim      : " + format, "dim", "type", "LT", "nil", "prev", "hit", "miss"));
                // Arrays.asList is backed by the array, so sorting by name reorders the stored
                // array itself; this happens while the lock is held.
                List<CdLRUCacheStats> ordered = Arrays.asList(reportedResolveMemberCacheStats);
                ordered.sort(Comparator.comparing(CdLRUCacheStats::getName));
                for (int i = 0; i < ordered.size(); i++) {
                    CdLRUCacheStats stats = ordered.get(i);
                    // LT column: + when the cache has LT, otherwise - when it has a bridge,
                    // otherwise blank.
                    OlapSchemaStats.println(sb, String.format("                     : " + format, stats.getName(), stats.getTypeInfo(),
                            stats.isWithLT() ? "+" : stats.isWithBridge() ? "-" : "",
                            CdStringUtils.formatNice(stats.getResolveMemberNil()),
                            CdStringUtils.formatNice(stats.getResolveMemberPrevHit()),
                            CdStringUtils.formatNice(stats.getResolveMemberCacheHit()),
                            CdStringUtils.formatNice(stats.getResolveMemberCacheMiss())));
                }
            }
        }

        return sb;
    }

    /**
     * Sums one outcome count over all dimensions; the three helpers below do the same for the
     * other counts.
     */
    private static long getResolveMemberNil(CdLRUCacheStats[] stats) {
        long value = 0L;
        for (int i = 0; i < stats.length; i++) {
            value += stats[i].getResolveMemberNil();
        }
        return value;
    }

    private static long getResolveMemberPrevHit(CdLRUCacheStats[] stats) {
        long value = 0L;
        for (int i = 0; i < stats.length; i++) {
            value += stats[i].getResolveMemberPrevHit();
        }
        return value;
    }

    private static long getResolveMemberCacheHit(CdLRUCacheStats[] stats) {
        long value = 0L;
        for (int i = 0; i < stats.length; i++) {
            value += stats[i].getResolveMemberCacheHit();
        }
        return value;
    }

    private static long getResolveMemberCacheMiss(CdLRUCacheStats[] stats) {
        long value = 0L;
        for (int i = 0; i < stats.length; i++) {
            value += stats[i].getResolveMemberCacheMiss();
        }
        return value;
    }
}
