/*
 * Keeps the current statistics snapshot for one schema, together with the full-load stats, the GC
 * stats and the incremental-load stats. refreshStats builds a new snapshot and swaps it in under
 * LOCK. It reuses the table stats of the previous snapshot when there is one, and otherwise asks
 * the request status manager for them. Merge, entity-load and incremental-load completions only
 * mark the current snapshot OBSOLETE and do not rebuild it. getStats returns a NOT_AVAILABLE
 * placeholder until a first refresh has stored a snapshot.
 */
package rallemex.iccube.olap.schema.stats;

import rallemex.iccube.builder.OlapBuilderSchemaMain;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaInformation;
import rallemex.iccube.request.status.IcCubeRequestStatusManager;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class OlapSchemaStatsHolder {

    /**
     * Makes the replacement of stats and statsIncr in refreshStats atomic, and covers the read in
     * getOrCreateTableStats; the event callbacks read the volatile fields without taking it.
     */
    private final Object LOCK = new Object();
    private final String schemaName;
    /**
     * Created once and handed to every placeholder that getStats builds, so GC activity recorded
     * before the first refresh is still visible there.
     */
    private final OlapSchemaFullLoadGCStats fullLoadGCStats = new OlapSchemaFullLoadGCStats();

    @Nullable
    private volatile OlapSchemaStats stats;

    @Nullable
    private volatile OlapSchemaFullLoadStats fullLoadStats;

    @Nullable
    private volatile OlapIncrLoadStats statsIncr;

    public OlapSchemaStatsHolder(final String schemaName) {
        this.schemaName = schemaName;
    }

    /**
     * With a null manager the table stats are two empty lists, so the printed tables show only
     * their headers. statsIncr is recomputed only while incremental load is active; otherwise the
     * previous value is kept. The snapshot is read back inside the lock, so the caller gets the
     * one it just stored even if another thread refreshes right after.
     */
    public OlapSchemaStats refreshStats(@Nullable final IcCubeRequestStatusManager requests,
                                        final OlapSchema schema) {
        final OlapSchemaTableStats tStats;
        if (requests != null) {
            tStats = getOrCreateTableStats(requests, schema);
        } else {
            tStats = new OlapSchemaTableStats(new ArrayList<>(), new ArrayList<>());
        }
        OlapSchemaStats stats;
        synchronized (this.LOCK) {
            this.stats = createStats(schema, tStats);
            if (schema.isIncrLoadActive()) {
                this.statsIncr = createIncrLoadStats(schema);
            }
            stats = this.stats;
        }
        return stats;
    }

    @Nullable
    private OlapSchemaTableStats getOrCreateTableStats(final IcCubeRequestStatusManager requests, final OlapSchema schema) {
        synchronized (this.LOCK) {
            final OlapSchemaStats stats_ = this.stats;
            if (stats_ != null) {
                return stats_.getTableStats();
            }
        }
        final OlapSchemaInformation info = schema.getInformation();
        final String uuid = info.getRequestUuid();
        // created outside the synchronized block
        return requests.createTableStats(uuid);
    }

    private OlapSchemaStats createStats(final OlapSchema schema, @Nullable final OlapSchemaTableStats tStats) {
        return schema.createStats(tStats);
    }

    /**
     * On a RuntimeException it logs a warning, clears statsIncr and returns null, so a failing
     * computation drops the old incremental stats instead of aborting the whole refresh.
     */
    @Nullable
    private OlapIncrLoadStats createIncrLoadStats(final OlapSchema schema) {
        try {
            return schema.createIncrLoadStats();
        } catch (RuntimeException ex) {
            // log error but process the rest
            OlapLoggers.BUILDER.warn("[builder] could not compute incr. load stats", ex);
            this.statsIncr = null;
            return null;
        }
    }

    public void onGCActivity(final String name, final long elapsedMS, final long freeM, final long totalM, final long maxM) {
        this.fullLoadGCStats.onGCActivity(name, elapsedMS, freeM, totalM, maxM);
    }

    public void onFactsProcessingStarted() {
        this.fullLoadGCStats.onFactsProcessingStarted();
    }

    /**
     * Only flags the existing snapshot; it stays readable with the OBSOLETE status until the next
     * refreshStats.
     */
    public void onMergeCompleted(final OlapSchema schema) {
        final OlapSchemaStats stats_ = this.stats;
        if (stats_ != null) {
            stats_.setStatus(OlapSchemaStatsStatus.OBSOLETE);
        }
    }

    public void onLoadEntityCompleted(final OlapSchema schema) {
        final OlapSchemaStats stats_ = this.stats;
        if (stats_ != null) {
            stats_.setStatus(OlapSchemaStatsStatus.OBSOLETE);
        }
    }

    /**
     * Incremental stats are touched only when a snapshot exists. With debug logging on, the
     * previous and the freshly computed stats are both passed to the logger for comparison. With
     * debug off, both are discarded.
     */
    public void onIncrLoadProcessingCompleted(final Logger logger, final OlapSchema schema) {
        final OlapSchemaStats stats_ = this.stats;
        if (stats_ != null) {
            stats_.setStatus(OlapSchemaStatsStatus.OBSOLETE);
            if (logger.isDebugEnabled()) {
                final OlapIncrLoadStats statsIncr_ = this.statsIncr;
                this.statsIncr = createIncrLoadStats(schema);
                OlapBuilderSchemaMain.debugLogIncrLoadDimensionStatistics(logger, schema.getName(), statsIncr_, this.statsIncr);
            } else {
                // no need to keep previous version or current.
                this.statsIncr = null;
            }
        }
    }

    /**
     * Without a snapshot, a new placeholder is built on every call; it carries the shared GC stats
     * and the current full-load stats, which may be null.
     */
    public OlapSchemaStats getStats() {
        OlapSchemaStats stats_ = this.stats;
        if (stats_ == null) {
            stats_ = new OlapSchemaStats(
                    this.fullLoadGCStats, getFullLoadStats(), null, this.schemaName, OlapSchemaStatsStatus.NOT_AVAILABLE
            );
        }
        return stats_;
    }

    @Nullable
    public OlapSchemaFullLoadStats getFullLoadStats() {
        return this.fullLoadStats;
    }

    public void setFullLoadStats(final OlapSchemaFullLoadStats stats) {
        this.fullLoadStats = stats;
    }

    public OlapSchemaFullLoadGCStats getFullLoadGCStats() {
        return this.fullLoadGCStats;
    }

}
