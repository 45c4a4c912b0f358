/*
 * Keeps the fact bitmaps of a measure group for every indexing hierarchy and member as roaring
 * containers. These are split between mutable containers that are still being filled and
 * serialized immutable containers that a per-hierarchy meta index points into. Loading goes
 * through getOrCreateBitmapWriter or appendToMemberBitmap, which fill the meta writers (metaW) and
 * the mutable holders. onLoadCompleted and onIncrLoadCompleted then move mutable containers to
 * immutable storage and turn the writers into readers (metaR) on a thread pool. After that,
 * getForRead merges the meta, immutable and remaining mutable parts into one bitmap. save writes a
 * leading -1 and then the meta, mutable and immutable sections, and restore either reads that
 * layout back or converts a concise-format stream.
 */
package rallemex.iccube.cluster.node.facts;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.common.utils.CdPaginatedByteArrayContainerOverflow;
import rallemex.common.utils.CdSizeUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.common.utils.CdTimeUtils;
import rallemex.iccube.cleaner.OlapFileCleaner;
import rallemex.iccube.cluster.node.backup.N_BackupContext;
import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.node.context.N_CancellingContext;
import rallemex.iccube.cluster.node.facts.concise.N_FactPageConciseBitmapGutsContainer;
import rallemex.iccube.cluster.node.facts.roaring.N_FactBitmapBuilder;
import rallemex.iccube.cluster.node.facts.roaring.N_FactBitmapBuilderI;
import rallemex.iccube.cluster.node.facts.roaring.N_FactPageImmutableContainersI;
import rallemex.iccube.cluster.node.facts.roaring.N_FactPageMutableContainerHolder;
import rallemex.iccube.cluster.node.facts.roaring.N_FactPageRoaringMetaContainerReader;
import rallemex.iccube.cluster.node.facts.roaring.N_FactPageRoaringMetaContainerWriter;
import rallemex.iccube.cluster.node.facts.roaring.N_ImmutableRoaringBitmap;
import rallemex.iccube.cluster.node.facts.roaring.N_PointableRoaringArrayDataReaderI;
import rallemex.iccube.cluster.node.facts.roaring.N_PointableRoaringArrayDataWriterI;
import rallemex.iccube.cluster.node.facts.roaring.N_PointableRoaringBuffer;
import rallemex.iccube.cluster.node.facts.roaring.N_PointableRoaringBufferM;
import rallemex.iccube.cluster.node.facts.roaring.N_RoaringMappableContainer;
import rallemex.iccube.cluster.node.schema.N_BuildSchemaContext;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;
import rallemex.iccube.cluster.shared.backup.S_BackupOutputStream;
import rallemex.iccube.cluster.shared.schema.S_HollowUpdate;
import rallemex.iccube.cluster.shared.schema.S_SchemaDef;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.index.bitmap.OlapBitmapNotStoppableCallback;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmap;
import rallemex.iccube.olap.index.bitmap.facts.concise.OlapConciseBitmap;
import rallemex.iccube.olap.index.bitmap.facts.concise.OlapConciseBitmapArrayGuts;
import rallemex.iccube.olap.index.bitmap.facts.roaring.OlapFactsBitmapRoaringBuffer;
import rallemex.iccube.olap.index.bitmap.facts.roaring.OlapFactsBitmapRoaringBufferZero;
import rallemex.iccube.olap.index.bitmap.guts.IOlapBitmapGutsContainer;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.OlapSchemaInformationForTests;
import rallemex.iccube.olap.schema.stats.OlapFactsLevelBitmapStats;
import rallemex.iccube.olap.schema.stats.OlapFactsLevelsBitmapsStats;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.lang3.mutable.MutableInt;
import org.jetbrains.annotations.Nullable;
import org.roaringbitmap.buffer.MappeableContainer;

/**
 * The type parameter is the per-hierarchy immutable container store; metaR, mContainers and
 * iContainers are all indexed by hierarchy index, and subclasses supply how that store is created,
 * sized and restored.
 */
public abstract class N_FactPageBitmapGutsContainer<ICONTAINERS extends N_FactPageImmutableContainersI>
        implements IOlapBitmapGutsContainer {

    /**
     * Shared empty array that stands for "every mutable container has been moved to immutable
     * storage"; sizeOf and saveMutableContainers compare against it by identity, and the backup
     * records it as the length -1.
     */
    protected static final N_FactPageMutableContainerHolder[] EMPTY_M_CONTAINERS = new N_FactPageMutableContainerHolder[0];

    protected final String nameForStats;
    protected final S_SchemaDef schemaDef;
    /**
     * Thread count for meta compaction; compactMetaContainer turns 0 into a single thread.
     */
    private final int factsMetaIndexThreadCount;
    protected final N_MeasureGroup measureGroup;

    /**
     * Per hierarchy index, the level depths registered as indexing; it is concurrent so
     * registrations and the stats tasks can touch it from several threads, and a hierarchy with no
     * entry has all its levels included in the stats.
     */
    private final Map<Integer, BitSet> indexingLevels = new ConcurrentHashMap<>();
    /**
     * One reader of the compacted meta index per hierarchy; a null entry means the hierarchy holds
     * no fact index, which isIndexingHierarchy and getForRead rely on.
     */
    protected N_FactPageRoaringMetaContainerReader[] metaR;
    /**
     * Meta writers, non-null only between the first write after a compaction and the next
     * compactMetaContainer; sizeOf, compact and onDimensionChanged throw while it is set, so they
     * need a completed load.
     */
    protected N_FactPageRoaringMetaContainerWriter[] metaW;
    /**
     * Mutable containers per hierarchy, keyed by member index; replaced by the shared empty array
     * once everything has been moved to immutable storage.
     */
    protected N_FactPageMutableContainerHolder[] mContainers;
    /**
     * Immutable container stores per hierarchy, created lazily by toImmutableContainer on the
     * first container sent to a hierarchy.
     */
    protected ICONTAINERS[] iContainers;
    /**
     * Set only by restoreFromConcise, so callers can tell that the index was converted rather than
     * read directly.
     */
    private boolean restoredFromConvertedBackup;
    /**
     * Sum of the writers' loadingSizeOf taken at the start of the last compaction; it is reset
     * when a new writer array is created.
     */
    private long metaTemporarySize;

    //15 bits by default -> 32768 members per page
    private int PAGE_BITS = 15; //30 bits per page when restoring a backup in the 9.0.x format

    /**
     * metaR and mContainers are sized from the schema's indexing hierarchy array size, while
     * iContainers comes from the subclass and is indexed with the same hierarchy indexes; metaW
     * stays null until the first write.
     */
    protected N_FactPageBitmapGutsContainer(S_SchemaDef schemaDef, int factsMetaIndexThreadCount, N_MeasureGroup measureGroup, String nameForStats,
                                            ICONTAINERS[] iContainers) {
        this.factsMetaIndexThreadCount = factsMetaIndexThreadCount;
        this.measureGroup = measureGroup;
        this.nameForStats = nameForStats;
        this.schemaDef = schemaDef;
        this.metaR = new N_FactPageRoaringMetaContainerReader[schemaDef.getIndexingHierarchyArraySize()];
        this.mContainers = new N_FactPageMutableContainerHolder[schemaDef.getIndexingHierarchyArraySize()];
        this.iContainers = iContainers;
        this.restoredFromConvertedBackup = false;
    }

    /**
     * Reports an in-memory store; subclasses may override it, and sizeOf uses it to tag the stats
     * log line with FILE or RAM.
     */
    public boolean isFileBased() {
        return false;
    }

    public String getNameForStats() {
        return nameForStats;
    }

    public S_SchemaDef getSchemaDef() {
        return schemaDef;
    }

    public void cleanupResources(OlapFileCleaner fileCleaner) {

    }

    /**
     * Counts immutable bitmaps as the readers' non-null sizes and mutable bitmaps as the holders'
     * entry counts, then returns both counts and their sum.
     */
    public N_FactPageBitmapGutsBitmapCount getBitmapCount() {
        int countI = 0;
        for (N_FactPageRoaringMetaContainerReader hierarchy : metaR) {
            if (hierarchy != null) {
                countI += hierarchy.nonNullSize();
            }
        }
        int countM = 0;
        for (N_FactPageMutableContainerHolder hierarchy : mContainers) {
            if (hierarchy != null) {
                countM += hierarchy.size();
            }
        }
        return new N_FactPageBitmapGutsBitmapCount(countI, countM, countI + countM);
    }

    /**
     * Measures each section as the running total after it minus the total before it, for example a
     * shallow size of 100 followed by 900 bytes of immutable stores gives iContainersS = 900. The
     * mutable section stays 0 when mContainers is the shared empty array. The method throws if
     * meta writers are still pending.
     */
    public N_FactPageBitmapGutsSizeOf sizeOf() {
        long size = shallowSizeOf();
        long iContainersS = size;
        size += CdRamUsageEstimator.shallowSizeOf(iContainers);
        for (ICONTAINERS hierarchy : iContainers) {
            if (hierarchy != null) {
                size += hierarchy.sizeOf();
            }
        }
        iContainersS = size - iContainersS;

        long mContainersS = size;
        if (mContainers != EMPTY_M_CONTAINERS) {
            size += CdRamUsageEstimator.shallowSizeOf(mContainers);
            for (N_FactPageMutableContainerHolder hierarchy : mContainers) {
                if (hierarchy != null) {
                    size += hierarchy.sizeOf();
                }
            }
        }
        mContainersS = size - mContainersS;

        if (metaW != null) {
            throw new CdShouldNotBeHereProgrammingException(nameForStats);
        }

        long metaS = size;
        size += CdRamUsageEstimator.shallowSizeOf(metaR);
        int memberCount = 0;
        int bitmapCount = 0;
        for (N_FactPageRoaringMetaContainerReader hierarchy : metaR) {
            if (hierarchy != null) {
                size += hierarchy.sizeOf();
                memberCount += hierarchy.memberCount();
                bitmapCount += hierarchy.bitMapCount();
            }
        }
        metaS = size - metaS;

        // Logs each section as an exact and a human-readable byte size, and adds the meta bitmap
        // and member counts to the meta section.
        OlapLoggers.BUILDER.info("[stats] ## %s %s [iContainers: %s] [mContainers: %s] [meta: %s] [total:%s]".formatted(
                nameForStats, isFileBased() ? "[FILE]" : "[RAM]",
                CdStringUtils.formatNice(iContainersS) + " - " + CdSizeUtils.format(iContainersS),
                CdStringUtils.formatNice(mContainersS) + " - " + CdSizeUtils.format(mContainersS),
                CdStringUtils.formatNice(metaS) + " - " + CdSizeUtils.format(metaS) + " (" + CdStringUtils.formatNice(bitmapCount) + " / " + CdStringUtils.formatNice(memberCount) + ")",
                CdStringUtils.formatNice(size) + " - " + CdSizeUtils.format(size)));

        return new N_FactPageBitmapGutsSizeOf(iContainersS, mContainersS, metaS, size);
    }

    protected abstract long shallowSizeOf();

    /**
     * Submits one task per level of each fact-indexing hierarchy to a pool of at most four
     * threads, then merges the results in submission order into statsPerLevel, keyed by
     * "dimension.hierarchy" and then by level name. Closing the pool with try-with-resources waits
     * for the submitted tasks.
     */
    public void createLevelStats(OlapFactsLevelsBitmapsStats statsPerLevel, Set<OlapDimension> dimensions__) {
        int tc = Math.min(4, Runtime.getRuntime().availableProcessors());
        try (ExecutorService pool = Executors.newFixedThreadPool(tc)) {
            List<Future<N_FactPageLevelStats>> allStats = new ArrayList<>();
            for (OlapDimension dimension : dimensions__) {
                if (dimension.isFactIndexing()) {
                    for (OlapHierarchy hierarchy : dimension.getHierarchies()) {
                        int hierarchyIndex = hierarchy.getTupleDimensionalityIndex();
                        BitSet iLevels = indexingLevels.get(hierarchyIndex);
                        List<OlapLevel> levels = hierarchy.getLevels();
                        for (OlapLevel level : levels) {
                            // Skips only the levels that are absent from a registered bitset; when
                            // the hierarchy has no bitset, every level is processed.
                            if (iLevels != null && !iLevels.get(level.getDepth())) {
                                continue;
                            }
                            allStats.add(pool.submit(() -> doCreateLevelStats(hierarchyIndex, level)));
                        }
                    }
                }
            }
            try {
                for (Future<N_FactPageLevelStats> statsF : allStats) {
                    N_FactPageLevelStats stats = statsF.get();
                    // A level contributes only if getForRead returned a bitmap for at least one of
                    // its members.
                    if (stats.isIndexingLevel) {
                        OlapLevel level = stats.level;
                        OlapHierarchy hierarchy = level.getHierarchy();
                        OlapDimension dimension = hierarchy.getDimension();
                        String dName = dimension.getName(OlapNameContext.DEFAULT_VALUES);
                        String hName = hierarchy.getName(OlapNameContext.DEFAULT_VALUES);
                        String hNameF = dName + "." + hName;
                        Map<String, OlapFactsLevelBitmapStats> hStats = statsPerLevel.getOrCreateHierarchy(hNameF);
                        String lName = level.getName(OlapNameContext.DEFAULT_VALUES);
                        // computeIfAbsent reuses the entry for the same hierarchy and level, so
                        // each partition's counts add to one stats object.
                        OlapFactsLevelBitmapStats levelStats = hStats.computeIfAbsent(lName, levelN -> new OlapFactsLevelBitmapStats(hNameF, levelN));
                        levelStats.addForPartition(stats.levelMemberCount, stats.levelBitmapsSerializedSize);
                    }
                }
            } catch (InterruptedException ignored) {
            } catch (ExecutionException ex) {
                // A failed task aborts the whole stats run, and the original cause is attached to
                // the exception.
                throw new RuntimeException("internal error : could not create the stats", ex);
            }
        }
    }

    /**
     * Runs in a pool thread and counts only members that are their own fact-indexing member, so a
     * member whose fact indexing points at a different member adds nothing.
     */
    private N_FactPageLevelStats doCreateLevelStats(int hierarchyIndex, OlapLevel level) {
        N_FactPageLevelStats stats = new N_FactPageLevelStats(level);
        level.forEachMemberWithoutAll(member -> {
            OlapMember factMember = member.getFactIndexingMember();
            if (OlapMember.equal(factMember, member)) {
                int memberIndex = member.getUniqueHierarchyMemberIndex();
                getGutsForStats(stats, hierarchyIndex, memberIndex);
            }
        });
        return stats;
    }

    public boolean isRestoredFromConvertedBackup() {
        return restoredFromConvertedBackup;
    }

    @Override
    public void compact() {
        long startMS = System.currentTimeMillis();
        OlapLoggers.BUILDER.info("[facts] guts-container [" + nameForStats + "] compact started");
        if (metaW != null) {
            throw new CdShouldNotBeHereProgrammingException(nameForStats);
        }
        //compact our mutable map
        for (N_FactPageMutableContainerHolder hierarchy : mContainers) {
            if (hierarchy != null) {
                hierarchy.trimWithoutIncrementalLoad();
            }
        }
        //compact for minimal memory
        for (ICONTAINERS hierarchy : iContainers) {
            if (hierarchy != null) {
                hierarchy.trimAndFreeze();
            }
        }
        OlapLoggers.BUILDER.info("[facts] guts-container [" + nameForStats + "] compact done in " + CdTimeUtils.formatMillisEx(startMS));
    }

    /**
     * First grows metaR, mContainers and iContainers to the new hierarchy count (Arrays.copyOf
     * pads with nulls), then requires metaW to be null, then copies each bitmap listed in the
     * hollow update from its source member to its target member through duplicate.
     */
    public void onDimensionChanged(N_BuildSchemaContext context, N_MeasureGroup measureGroup, S_SchemaDef schemaDef, S_HollowUpdate hollowUpdate) {
        if (schemaDef.getIndexingHierarchyArraySize() > metaR.length) {
            metaR = Arrays.copyOf(metaR, schemaDef.getIndexingHierarchyArraySize());
            mContainers = Arrays.copyOf(mContainers, schemaDef.getIndexingHierarchyArraySize());
            iContainers = Arrays.copyOf(iContainers, schemaDef.getIndexingHierarchyArraySize());
        }
        if (metaW != null) {
            throw new CdShouldNotBeHereProgrammingException(nameForStats);
        }
        for (int ii = 0; ii < hollowUpdate.getMemberCount(); ii++) {
            int fromHierarchyIndex = hollowUpdate.getFromHierarchyIndex(ii);
            int fromMemberIndex = hollowUpdate.getFromMemberIndex(ii);
            int toHierarchyIndex = hollowUpdate.getToHierarchyIndex(ii);
            int toMemberIndex = hollowUpdate.getToMemberIndex(ii);
            duplicate(fromHierarchyIndex, fromMemberIndex, toHierarchyIndex, toMemberIndex);
        }
    }

    /**
     * With incremental load, only the mutable containers below the highest key are moved;
     * otherwise all of them are moved and mContainers becomes the empty array. Meta compaction
     * must come after the move, because moveToImmutable writes into the meta writers.
     */
    public void onLoadCompleted(N_BuildSchemaContext context) {
        long startMS = System.currentTimeMillis();
        OlapLoggers.BUILDER.info("[facts] guts-container [%s] on-load-completed started".formatted(nameForStats));
        long conversionStartMS = System.currentTimeMillis();
        if (context.isWithIncrementalLoad()) {
            moveToImmutableOnIncrementalLoadActive();
        } else {
            moveToImmutableAll();
        }
        OlapLoggers.BUILDER.info("[facts] guts-container [%s] immutable conversion done in %s".formatted(nameForStats, CdTimeUtils.formatMillisEx(conversionStartMS)));
        long compactingStartMS = System.currentTimeMillis();
        compactMetaContainer();
        OlapLoggers.BUILDER.info("[facts] guts-container [%s] compacting meta done in %s".formatted(nameForStats, CdTimeUtils.formatMillisEx(compactingStartMS)));
        onBuildCompleted();
        OlapLoggers.BUILDER.info("[facts] guts-container [%s] on-load-completed done in %s".formatted(nameForStats, CdTimeUtils.formatMillisEx(startMS)));
    }

    /**
     * Always takes the incremental path, so the highest-key containers stay mutable across
     * incremental loads.
     */
    public void onIncrLoadCompleted(N_CancellingContext context) {
        long startMS = System.currentTimeMillis();
        OlapLoggers.BUILDER.info("[facts] guts-container [%s] on-incr-load-completed started".formatted(nameForStats));
        long conversionStartMS = System.currentTimeMillis();
        moveToImmutableOnIncrementalLoadActive();
        OlapLoggers.BUILDER.info("[facts] guts-container [%s] immutable conversion done in %s".formatted(nameForStats, CdTimeUtils.formatMillisEx(conversionStartMS)));
        long compactingStartMS = System.currentTimeMillis();
        compactMetaContainer();
        OlapLoggers.BUILDER.info("[facts] guts-container [%s] compacting meta done in %s".formatted(nameForStats, CdTimeUtils.formatMillisEx(compactingStartMS)));
        onBuildCompleted();
        OlapLoggers.BUILDER.info("[facts] guts-container [%s] on-incr-load-completed done in %s".formatted(nameForStats, CdTimeUtils.formatMillisEx(startMS)));
    }

    /**
     * Hook run after meta compaction, both after a load and after a concise-backup conversion; it
     * does nothing here.
     */
    protected void onBuildCompleted() {

    }

    /**
     * Two passes: the first finds the highest container key across all hierarchies, and the second
     * moves every container with a smaller key. For example, with keys 0, 1 and 2, the containers
     * with keys 0 and 1 are moved and those with key 2 stay mutable. When the highest key is 0, or
     * there are no containers at all, nothing is moved.
     */
    private void moveToImmutableOnIncrementalLoadActive() {
        //when incr-load active : only containers whose key is below the biggest key are moved to immutable
        MutableInt max = new MutableInt(-1);
        forEachMutable(roaring -> {
            if (roaring.getKey() > max.intValue()) {
                max.setValue(roaring.getKey());
            }
        });
        if (max.intValue() != 0) {
            for (N_FactPageMutableContainerHolder container : mContainers) {
                if (container != null) {
                    // Member indexes are collected and removed after the entry loop ends instead
                    // of being removed while the entry set is being iterated.
                    IntArrayList toRemove = new IntArrayList();
                    int hierarchyIndex = container.getHierarchyIndex();
                    for (Int2ObjectMap.Entry<N_RoaringMappableContainer> entry : container.int2ObjectEntrySet()) {
                        int memberIdx = entry.getIntKey();
                        N_RoaringMappableContainer roaringContainer = entry.getValue();
                        if (roaringContainer.getKey() < max.intValue()) {
                            moveToImmutable(false, hierarchyIndex, memberIdx, roaringContainer);
                            toRemove.add(memberIdx);
                        }
                    }
                    container.keySet().removeAll(toRemove);
                }
            }
        }
    }

    /**
     * Records the writers' temporary size and returns at once if there are no writers. Otherwise
     * it converts each non-null writer into a reader on a ForkJoinPool, passing in the reader
     * already present for that hierarchy, and stores the results in metaR. metaW is cleared only
     * once every future has succeeded; any failure is logged and rethrown as a RuntimeException.
     */
    private void compactMetaContainer() {
        metaTemporarySize = 0L;
        if (metaW != null) {
            for (N_FactPageRoaringMetaContainerWriter hierarchy : metaW) {
                if (hierarchy != null) {
                    metaTemporarySize += hierarchy.loadingSizeOf();
                }
            }
        }
        OlapLoggers.BUILDER.info("[facts] guts-container [%s] meta temporary size : %s".formatted(nameForStats, CdSizeUtils.format(metaTemporarySize)));
        if (metaW == null) {
            return;
        }
        long startMS = System.currentTimeMillis();
        // A configured count of 0 means one thread, because a ForkJoinPool needs a positive
        // parallelism.
        int tc = (factsMetaIndexThreadCount == 0) ? 1 : factsMetaIndexThreadCount;
        OlapLoggers.BUILDER.info("[facts] guts-container [%s] compacting meta w/ %d threads".formatted(nameForStats, tc));
        try (ExecutorService pool = new ForkJoinPool(tc)) {
            int metaWLength = metaW.length;
            // Futures stay indexed by hierarchy, so each result lands back in the metaR slot of
            // the writer it came from; a null future marks a hierarchy that had no writer.
            Future<N_FactPageRoaringMetaContainerReader>[] futures = new Future[metaWLength];

            for (int hierIdx = 0; hierIdx < metaWLength; hierIdx++) {
                N_FactPageRoaringMetaContainerWriter hierarchy = metaW[hierIdx];
                if (hierarchy != null) {
                    metaW[hierIdx] = null; //the writer is only used by its submitted task from now on
                    N_FactPageRoaringMetaContainerReader existing = metaR[hierIdx];
                    // The pool itself is passed to toReader so that the conversion can run its own
                    // work on the same pool.
                    futures[hierIdx] = pool.submit(() -> hierarchy.toReader(pool, existing));
                }
            }
            try {
                for (int hierIdx = 0; hierIdx < metaWLength; hierIdx++) {
                    Future<N_FactPageRoaringMetaContainerReader> future = futures[hierIdx];
                    if (future != null) {
                        N_FactPageRoaringMetaContainerReader compacted = future.get();
                        metaR[hierIdx] = compacted;
                    }
                }
                metaW = null;
            } catch (ExecutionException | InterruptedException ex) {
                OlapLoggers.BUILDER.error("[facts] guts-container [%s] compacting meta error".formatted(nameForStats), ex);
                throw new RuntimeException("[facts] guts-container [%s] compacting meta error".formatted(nameForStats), ex);
            }
        }
        OlapLoggers.BUILDER.info("[facts] guts-container [%s] compacting meta completed in %s".formatted(nameForStats, CdTimeUtils.formatMillisEx(startMS)));
    }

    /**
     * Visits every mutable container of every hierarchy, skipping hierarchies that have no holder.
     */
    private void forEachMutable(Consumer<N_RoaringMappableContainer> consumer) {
        for (N_FactPageMutableContainerHolder hierarchy : mContainers) {
            if (hierarchy != null) {
                hierarchy.forEachValue(consumer);
            }
        }
    }

    /**
     * Moves every mutable container into immutable storage and then drops all holders by switching
     * to the shared empty array, which the save and size code recognize.
     */
    private void moveToImmutableAll() {
        for (N_FactPageMutableContainerHolder hierarchy : mContainers) {
            if (hierarchy != null) {
                hierarchy.forEach((memberIdx, container) -> moveToImmutable(false, hierarchy.getHierarchyIndex(), memberIdx, container));
            }
        }
        mContainers = EMPTY_M_CONTAINERS;
    }

    /**
     * Run-optimizes the container, serializes it into the hierarchy's immutable store to get an
     * int handle, and records that handle with the container key in the member's meta entry,
     * creating the meta writer if needed.
     */
    private void moveToImmutable(boolean forDuplicate, int hierIdx, int memberIdx, N_RoaringMappableContainer container) {
        int magicNumber = toImmutableContainer(forDuplicate, hierIdx, memberIdx, container.runOptimize());
        N_FactPageRoaringMetaContainerWriter roaringArray = setupMetaWriter(hierIdx);
        roaringArray.getForWriteMemberMeta(memberIdx).addImmutableContainer(magicNumber, container.getKey());
    }

    /**
     * Creates the writer array lazily, sized like metaR, and resets metaTemporarySize at that
     * point; the writer for a hierarchy is also created on first use and reused afterwards.
     */
    private N_FactPageRoaringMetaContainerWriter setupMetaWriter(int hierIdx) {
        if (metaW == null) {
            metaW = new N_FactPageRoaringMetaContainerWriter[metaR.length];
            metaTemporarySize = 0L;
        }

        N_FactPageRoaringMetaContainerWriter writer = metaW[hierIdx];
        if (writer == null) {
            metaW[hierIdx] = writer = new N_FactPageRoaringMetaContainerWriter(this, schemaDef, hierIdx);
        }
        return writer;
    }

    public void getInformationForPerformanceTests(OlapSchemaInformationForTests info) {
        info.factsBitmapsCount.add(getBitmapCount());
        info.factsBitmapsSizeOf.add(sizeOf());
    }

    /**
     * True only for indexes inside metaR whose reader exists, so indexes beyond the array are
     * treated as not indexing.
     */
    public boolean isIndexingHierarchy(int hierarchyIdx) {
        return hierarchyIdx < metaR.length && metaR[hierarchyIdx] != null;
    }

    /**
     * Return fast to know if it has data
     *
     * @param hierarchyIdx Hierarchy index
     * @param memberIdx    Member index
     * @return true if no empty
     */
    public boolean isNoEmpty(int hierarchyIdx, int memberIdx) {
        // Checks the meta index first and falls back to the mutable holder only when the member
        // has no meta entry, for example a member filled only during the current incremental load.
        N_FactPageRoaringMetaContainerReader rArrays = (hierarchyIdx >= metaR.length) ? null : metaR[hierarchyIdx];
        if (rArrays == null) {
            return false;
        }
        boolean hasMetaData = rArrays.hasMemberMetaForRead(memberIdx);
        if (!hasMetaData) {
            // After moveToImmutableAll the shared empty array has length 0, so no mutable data can
            // exist.
            if (mContainers == null || mContainers.length <= 0) {
                return false;
            }
            N_FactPageMutableContainerHolder mContainer = (hierarchyIdx >= mContainers.length) ? null : mContainers[hierarchyIdx];
            N_RoaringMappableContainer mutableContainer = (mContainer == null) ? null : mContainer.get(memberIdx);
            return mutableContainer != null;
        }
        return true;
    }


    @Nullable
    public OlapFactsBitmap getForRead(int hierarchyIdx, int memberIdx) {
        N_FactPageRoaringMetaContainerReader rArrays = (hierarchyIdx >= metaR.length) ? null : metaR[hierarchyIdx];
        if (rArrays == null) {
            Integer baseIndex = schemaDef.getBaseHierarchyIndex(hierarchyIdx);
            if (baseIndex != null && metaR[baseIndex] != null) {
                return OlapFactsBitmapRoaringBufferZero.INSTANCE;
            }
            return null;
        } else {
            // Without a meta entry, any data the member has can only be in its mutable container.
            N_PointableRoaringArrayDataReaderI rArray = rArrays.getMemberMetaForRead(memberIdx);
            if (rArray == null) {
                if (mContainers == null || mContainers.length <= 0) {
                    return OlapFactsBitmapRoaringBufferZero.INSTANCE;
                }
                N_FactPageMutableContainerHolder mContainer = (hierarchyIdx >= mContainers.length) ? null : mContainers[hierarchyIdx];
                N_RoaringMappableContainer mutableContainer = (mContainer == null) ? null : mContainer.get(memberIdx);
                if (mutableContainer != null) {
                    // Wraps the mutable container alone as a bitmap.
                    return new OlapFactsBitmapRoaringBuffer(new N_ImmutableRoaringBitmap(new N_PointableRoaringBufferM(mutableContainer)));
                } else {
                    return OlapFactsBitmapRoaringBufferZero.INSTANCE;
                }
            } else {
                N_FactPageImmutableContainersI iContainers = getImmutableContainersForRead(hierarchyIdx);
                // mContainers may be the empty array here, in which case the bounds check yields
                // null and only immutable data is read.
                N_FactPageMutableContainerHolder mContainer = (hierarchyIdx >= mContainers.length) ? null : mContainers[hierarchyIdx];
                N_RoaringMappableContainer mutableContainer = (mContainer == null) ? null : mContainer.get(memberIdx);
                // Combines the immutable containers listed in the member's meta entry with the
                // still-mutable container, if there is one, into a single roaring buffer.
                N_PointableRoaringBuffer highLow = rArray.create(iContainers, mutableContainer);
                return new OlapFactsBitmapRoaringBuffer(new N_ImmutableRoaringBitmap(highLow));
            }
        }
    }

    @Nullable
    protected N_FactPageImmutableContainersI getImmutableContainersForRead(int hierarchyIdx) {
        return (hierarchyIdx >= iContainers.length) ? null : iContainers[hierarchyIdx];
    }

    @Override
    public void getGutsForStats(N_FactPageLevelStats stats, int hierarchyIndex, int memberIndex) {
        OlapFactsBitmap bitmap = getForRead(hierarchyIndex, memberIndex);
        if (bitmap != null) {
            stats.isIndexingLevel = true;
            stats.levelMemberCount++;
            if (bitmap instanceof OlapFactsBitmapRoaringBuffer buffer) {
                stats.levelBitmapsSerializedSize += buffer.serializedSizeInBytesForStats();
            }
        }
    }

    /**
     * ORs the given depths into the hierarchy's bitset, so repeated registrations add up and never
     * clear depths.
     */
    public void registerIndexingLevels(int hierarchyIdx, BitSet levels) {
        BitSet hierarchyLevels = indexingLevels.computeIfAbsent(hierarchyIdx, idx -> new BitSet());
        hierarchyLevels.or(levels);
    }

    /**
     * The bits in rows are positions relative to rowOffset and are handed to the member's builder;
     * an empty batch is treated as an internal error.
     */
    public void appendToMemberBitmap(int hierarchyIdx, int memberIdx, BitSet rows, int rowOffset) {
        if (rows.isEmpty()) {
            throw new RuntimeException("internal error: unexpected empty batch [h:%d][m:%d][r:%d]".formatted(hierarchyIdx, memberIdx, rowOffset));
        }
        N_FactBitmapBuilderI memberBitmap = getOrCreateBitmapWriter(-1, hierarchyIdx, memberIdx);
        memberBitmap.facts_appendBits(rows, rowOffset);
    }

    /**
     * Makes sure the meta writer and the member's mutable container exist, then returns a builder
     * that appends into that mutable container and, through the toImmutableContainer function,
     * hands a finished container to immutable storage while recording it in the member's meta
     * entry. hierarchyIdx must be inside mContainers.
     */
    public N_FactBitmapBuilderI getOrCreateBitmapWriter(int tupleIndex, int hierarchyIdx, int memberIdx) {
        N_FactPageRoaringMetaContainerWriter metaWriter = setupMetaWriter(hierarchyIdx);
        N_PointableRoaringArrayDataWriterI bitmapData = metaWriter.getForWriteMemberMeta(memberIdx);
        Function<N_RoaringMappableContainer, Integer> toImmutableContainer = container -> toImmutableContainer(false, hierarchyIdx, memberIdx,
                container.runOptimize());

        N_FactPageMutableContainerHolder mContainersH = mContainers[hierarchyIdx];
        if (mContainersH == null) {
            mContainers[hierarchyIdx] = mContainersH = new N_FactPageMutableContainerHolder(hierarchyIdx);
        }
        N_RoaringMappableContainer mContainer = mContainersH.get(memberIdx);
        if (mContainer == null) {
            mContainersH.put(memberIdx, mContainer = new N_RoaringMappableContainer());
        }
        return new N_FactBitmapBuilder(hierarchyIdx, memberIdx, toImmutableContainer, bitmapData, mContainer);
    }

    /**
     * Creates the hierarchy's immutable store lazily, serializes the container's content into it,
     * and returns the int handle from add, which the meta index later uses to find the container.
     */
    public int toImmutableContainer(boolean forDuplicate, int hierarchyIdx, int memberIdx, N_RoaringMappableContainer container) {
        try {
            ICONTAINERS iContainer = iContainers[hierarchyIdx];
            if (iContainer == null) {
                iContainers[hierarchyIdx] = iContainer = createImmutableContainer(hierarchyIdx);
            }
            return iContainer.add(N_RoaringMappableContainer.serialize(container.getContainerEx()));
        } catch (CdPaginatedByteArrayContainerOverflow ex) {
            OlapLoggers.BUILDER.error("[facts] guts-container [" + nameForStats
                    + "] index size overflow. Please implement (level or table) fact-partitioning in your schema definition to distribute the index across multiple partitions : https://docs.olap-vendor.example/?topic=server.user_guide.reference.partitioning_edition", ex);
            throw new RuntimeException("[" + nameForStats + "] index size overflow", ex);
        }
    }

    protected abstract ICONTAINERS createImmutableContainer(int hierarchyIdx);

    /**
     * Copies one member's bitmap to another member, possibly in another hierarchy. The immutable
     * part is decoded and re-added container by container under the target, and the mutable part
     * is cloned. If a pending writer exists for the target hierarchy and reports notContainsMember
     * for the target member, the call throws.
     */
    @Override
    public void duplicate(int fromHierarchyIdx, int fromMemberIdx, int toHierarchyIdx, int toMemberIdx) {
        //duplicate meta
        N_FactPageRoaringMetaContainerReader fromA = metaR[fromHierarchyIdx];
        if (metaW != null && metaW[toHierarchyIdx] != null && metaW[toHierarchyIdx].notContainsMember(toMemberIdx)) {
            throw new CdShouldNotBeHereProgrammingException(nameForStats);
        }
        if (fromA != null) {
            N_PointableRoaringArrayDataReaderI fromRoaring = fromA.getMemberMetaForRead(fromMemberIdx);
            if (fromRoaring != null) {
                N_FactPageImmutableContainersI iContainers = getImmutableContainersForRead(fromHierarchyIdx);
                // Passing null as the mutable container limits the decoded buffer to the immutable
                // containers; the mutable part is copied separately below.
                N_PointableRoaringBuffer highLow = fromRoaring.create(iContainers, null);
                duplicateImmutableContainers(highLow, toHierarchyIdx, toMemberIdx);
            }
        }

        // Returns early when the source has no mutable container, which is always the case after
        // moveToImmutableAll.
        N_FactPageMutableContainerHolder fromM = (fromHierarchyIdx >= mContainers.length) ? null : mContainers[fromHierarchyIdx];
        if (fromM == null) {
            return;
        }
        N_RoaringMappableContainer fromContainer = fromM.get(fromMemberIdx);
        if (fromContainer == null) {
            return;
        }
        N_FactPageMutableContainerHolder toM = mContainers[toHierarchyIdx];
        if (toM == null) {
            toM = mContainers[toHierarchyIdx] = new N_FactPageMutableContainerHolder(toHierarchyIdx);
        }
        // The clone keeps later appends to the source or the target from changing the other.
        toM.put(toMemberIdx, fromContainer.clone());
    }

    /**
     * Re-adds each key/container pair of the decoded buffer under the target member, each through
     * moveToImmutable, so every pair gets its own serialized copy and meta entry.
     */
    protected void duplicateImmutableContainers(N_PointableRoaringBuffer highLow, int toHierarchyIdx, int toMemberIdx) {
        int count = highLow.size();
        for (int cc = 0; cc < count; cc++) {
            char key = highLow.getKeyAtIndex(cc);
            MappeableContainer container = highLow.getContainerAtIndex(cc);
            N_RoaringMappableContainer c = new N_RoaringMappableContainer(container, key);
            moveToImmutable(true, toHierarchyIdx, toMemberIdx, c);
        }
    }

    public void save(N_BackupContext context, S_BackupOutputStream out) throws IOException {
        // The leading -1 lets restore tell this layout apart from a concise-format stream, whose
        // first int is read and then pushed back.
        out.writeInt(-1);
        saveMeta(context, out);
        saveMutableContainers(context, out);
        saveImmutableContainers(context, out);
    }

    /**
     * Writes the array length, then -1 for a missing reader or -2 followed by the reader's own
     * data. A cancellation stops writing partway, leaving an incomplete stream.
     */
    protected void saveMeta(N_BackupContext context, S_BackupOutputStream out) throws IOException {
        out.writeInt(metaR.length);
        for (N_FactPageRoaringMetaContainerReader hierarchy : metaR) {
            if (context.isCancelling()) {
                return;
            }
            if (hierarchy == null) {
                out.writeInt(-1);
            } else {
                out.writeInt(-2);
                hierarchy.save(context, out);
            }
        }
    }

    protected void saveMutableContainers(N_BackupContext context, S_BackupOutputStream out) throws IOException {
        // The shared empty array is written as -1 so that restore can recreate the same identity;
        // a regular array is written with its length.
        if (mContainers == EMPTY_M_CONTAINERS) {
            out.writeInt(-1);
        } else {
            out.writeInt(mContainers.length);
        }
        for (N_FactPageMutableContainerHolder hierarchy : mContainers) {
            if (context.isCancelling()) {
                return;
            }
            if (hierarchy == null) {
                out.writeInt(-1);
            } else {
                // Each holder is written as its entry count followed by member-index/container
                // pairs, and a missing holder as -1.
                out.writeInt(hierarchy.size());
                for (Int2ObjectMap.Entry<N_RoaringMappableContainer> entry : hierarchy.int2ObjectEntrySet()) {
                    if (context.isCancelling()) {
                        return;
                    }
                    try {
                        out.writeInt(entry.getIntKey());
                        entry.getValue().save(context, out);
                    } catch (IOException ex) {
                        // IOException is wrapped as unchecked inside the entry loop, so a failure
                        // ends the save immediately.
                        throw new RuntimeException("IO error while creating the backup", ex);
                    }
                }
            }
        }
    }

    protected void saveImmutableContainers(N_BackupContext context, S_BackupOutputStream out) throws IOException {
        // Writes the array length, then -1 for a missing store or 0 followed by the store's data.
        out.writeInt(iContainers.length);
        for (ICONTAINERS hierarchy : iContainers) {
            if (context.isCancelling()) {
                return;
            }
            out.writeInt((hierarchy == null) ? -1 : 0);
            if (hierarchy != null) {
                hierarchy.save(context, out);
            }
        }
    }

    /**
     * A first int other than -1 is pushed back and the stream is read as a concise-format backup:
     * it is rebuilt through the bitmap builders, fully moved to immutable storage and compacted,
     * and it ends with onBuildCompleted rather than onRestoreCompleted. Otherwise the three
     * sections are read in the order save wrote them.
     */
    public void restore(N_RestoreContext context, S_BackupInputStream in) throws IOException {
        int marker = in.readInt();
        if (marker != -1) {
            in.readBackInt(marker);
            restoreFromConcise(context, in);
            moveToImmutableAll();
            compactMetaContainer();
            onBuildCompleted();
            return;
        }

        restoreMeta(context, in);
        restoreMutableContainers(context, in);
        restoreImmutableContainers(context, in);
        onRestoreCompleted();
    }

    /**
     * Hook run after a direct restore; it does nothing here.
     */
    protected void onRestoreCompleted() {

    }

    /**
     * Flags the container as converted and replays each concise bitmap run into a roaring builder
     * bit by bit, so a run from 5 to 8 sets rows 5, 6 and 7 because the end is exclusive.
     */
    protected void restoreFromConcise(N_RestoreContext context, S_BackupInputStream in) throws IOException {
        OlapLoggers.BACKUP.warn("[backup] [" + measureGroup.getMeasureGroupName() + "] converting index - please redo your backup for faster restoration");
        restoredFromConvertedBackup = true;
        N_FactPageConciseBitmapGutsContainer.restoreAndConvert(context, in, measureGroup, nameForStats, (hierarchy, member, words) -> {
            OlapConciseBitmapArrayGuts guts = new OlapConciseBitmapArrayGuts(words);
            OlapConciseBitmap concise = new OlapConciseBitmap(guts);
            N_FactBitmapBuilderI roaring = getOrCreateBitmapWriter(-1, hierarchy, member);
            concise.apply((OlapBitmapNotStoppableCallback) (startRowId, endRowId) -> {
                for (int bb = startRowId; bb < endRowId; bb++) {
                    roaring.facts_setBitOnRestore(bb);
                }
                return true;
            });
        });
    }

    protected void restoreMeta(N_RestoreContext context, S_BackupInputStream in) throws IOException {
        // The array is reallocated at the length stored in the backup, which can differ from the
        // current schema's hierarchy count.
        metaR = new N_FactPageRoaringMetaContainerReader[in.readInt()];
        for (int hh = 0; hh < metaR.length; hh++) {
            if (context.isCancelling()) {
                return;
            }
            int nullMarker = in.readInt();
            if (nullMarker != -1) {
                // Only -1 (no reader) and -2 (reader follows) are valid, and any other value is
                // rejected as a corrupt stream.
                if (nullMarker != -2) {
                    throw new IOException("unexpected null marker [" + nullMarker + "]");
                }
                int marker = in.readInt();
                int readersLen;
                // A -101 or -102 right after -2 marks the older meta format, which has no reader
                // count; the marker is pushed back for the reader to read, and readersLen is -1.
                if (marker == -101 || marker == -102) {
                    //page not existing in prev versions
                    OlapLoggers.BACKUP.warn("[backup] restoring meta-index from 9.0.x format : regenerate your backup for better memory usage.");
                    // This switches the page size for the whole container, so getBucket gives 0
                    // for every member index below 2^30.
                    PAGE_BITS = 30;
                    readersLen = -1;
                    in.readBackInt(marker);
                } else {
                    readersLen = marker;
                }
                N_FactPageRoaringMetaContainerReader hierarchy = metaR[hh] = new N_FactPageRoaringMetaContainerReader(this, schemaDef, hh);
                hierarchy.restore(context, in, readersLen);
            }
        }
    }

    /**
     * A leading -1 restores the shared empty array, so the loop does not run; otherwise each slot
     * reads -1 for no holder or a count followed by member-index/container pairs.
     */
    protected void restoreMutableContainers(N_RestoreContext context, S_BackupInputStream in) throws IOException {
        int singletonMarker = in.readInt();
        if (singletonMarker == -1) {
            mContainers = EMPTY_M_CONTAINERS;
        } else {
            mContainers = new N_FactPageMutableContainerHolder[singletonMarker];
        }
        for (int hh = 0; hh < mContainers.length; hh++) {
            if (context.isCancelling()) {
                return;
            }
            int count = in.readInt();
            if (count != -1) {
                N_FactPageMutableContainerHolder hierarchy = mContainers[hh] = new N_FactPageMutableContainerHolder(hh);
                for (int mm = 0; mm < count; mm++) {
                    if (context.isCancelling()) {
                        return;
                    }
                    int index = in.readInt();
                    N_RoaringMappableContainer container = new N_RoaringMappableContainer();
                    container.restore(context, in);
                    hierarchy.put(index, container);
                }
            }
        }
    }

    /**
     * Subclasses read the immutable section in the format their stores wrote.
     */
    protected abstract void restoreImmutableContainers(N_RestoreContext context, S_BackupInputStream in) throws IOException;

    /**
     * Only meaningful after a compaction ran with pending writers; it stays 0 when there were
     * none.
     */
    public long getMetaTemporarySize() {
        return metaTemporarySize;
    }

    /**
     * 32768 members with the default 15 bits, and 1073741824 after restoring the older meta
     * format.
     */
    public int getBucketSize() {
        return 1 << PAGE_BITS;
    }

    /**
     * Maps a member index to its page, for example 70000 >> 15 = 2, since pages hold 32768 members
     * each.
     */
    public int getBucket(int memberIdx) {
        return memberIdx >> PAGE_BITS;
    }

}
