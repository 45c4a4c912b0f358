/*
 * Keeps a measure group's immutable containers on disk, with one N_FactPageFileImmutableContainers
 * per hierarchy slot in iContainers, and switches them all between building and reading. The mode
 * starts unset. The first non-duplicate toImmutableContainer moves it to BUILDING by opening every
 * existing hierarchy for appending, and onBuildCompleted or onRestoreCompleted moves it to READING
 * by memory mapping them. Reads are refused unless the mode is READING. Duplication reopens just
 * the target hierarchy for appending and maps it again afterwards.
 */
package rallemex.iccube.cluster.node.facts.roaring.mmap;

import rallemex.common.fs.CdVFileSystemUtils;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.iccube.cleaner.OlapFileCleaner;
import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.node.facts.N_FactPageBitmapGutsContainer;
import rallemex.iccube.cluster.node.facts.N_FactPageBitmapGutsSizeOf;
import rallemex.iccube.cluster.node.facts.N_FactPageLevelStats;
import rallemex.iccube.cluster.node.facts.N_MeasureGroup;
import rallemex.iccube.cluster.node.facts.roaring.N_FactPageImmutableContainersI;
import rallemex.iccube.cluster.node.facts.roaring.N_PointableRoaringBuffer;
import rallemex.iccube.cluster.node.facts.roaring.N_RoaringMappableContainer;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;
import rallemex.iccube.cluster.shared.schema.S_SchemaDef;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.io.File;
import java.io.IOException;
import java.nio.file.StandardOpenOption;

import org.jetbrains.annotations.Nullable;

public class N_FactPageRoaringBitmapFileGutsContainer extends N_FactPageBitmapGutsContainer<N_FactPageFileImmutableContainers> {

    enum Mode {
        BUILDING,
        READING
    }

    /**
     * Computed once and shared by all instances; -1 until it is first computed.
     */
    private static long SHALLOW_SIZE_OF = -1;

    private final N_FactPageRoaringBitmapFileConfiguration configuration;

    // mode
    @Nullable private Mode mode;

    public N_FactPageRoaringBitmapFileGutsContainer(
            S_SchemaDef schemaDef,
            int factsMetaIndexThreadCount,
            N_MeasureGroup measureGroup,
            String nameForStats,
            N_FactPageRoaringBitmapFileConfiguration configuration) {
        // The hierarchy array is sized by the schema; the loops over hierarchies in this class
        // skip null slots.
        super(schemaDef,
                factsMetaIndexThreadCount,
                measureGroup,
                nameForStats,
                new N_FactPageFileImmutableContainers[schemaDef.getIndexingHierarchyArraySize()]);
        this.configuration = configuration;

        // Null means neither building nor reading, so the first switch in either direction is
        // never skipped.
        this.mode = null;

        OlapLoggers.BUILDER.info("[facts] file guts-container [" + nameForStats + "] created"
                + " w/ configuration " + configuration.toStringForLogs());
    }

    @Override
    public boolean isFileBased() {
        return true;
    }

    @Override
    public void cleanupResources(OlapFileCleaner fileCleaner) {
        // Each hierarchy deletes its own file first, then the configuration directory is deleted;
        // anything that cannot be deleted is registered with the cleaner.
        for (N_FactPageFileImmutableContainers hierarchy : iContainers) {
            if (hierarchy != null) {
                hierarchy.cleanupResource(fileCleaner);
            }
        }

        File f = configuration.getContainer();
        if (!CdVFileSystemUtils.deleteQuietly(f)) {
            OlapLoggers.BUILDER.warn("[facts] file guts-container [" + nameForStats + "]"
                    + " could not delete [" + f.getAbsolutePath() + "]");
            fileCleaner.register(f);
        }
    }

    @Override
    public N_FactPageBitmapGutsSizeOf sizeOf() {
        // files is set to the sum of the on-disk sizes, and each size is read by opening that
        // hierarchy's file.
        N_FactPageBitmapGutsSizeOf so = super.sizeOf();

        long size = 0;
        for (N_FactPageFileImmutableContainers hierarchy : iContainers) {
            if (hierarchy != null) {
                size += hierarchy.fileSizeOf();
            }
        }
        so.files = size;

        return so;
    }

    @Override
    protected long shallowSizeOf() {
        return SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
    }

    @Override
    protected void onBuildCompleted() {
        // Finishing a build maps every hierarchy so that reads can start.
        switchToReadingMode();
    }

    @Nullable
    @Override
    protected N_FactPageImmutableContainersI getImmutableContainersForRead(int hierarchyIdx) {
        // Reading before a build or restore completes, or while building again, fails here.
        if (mode != Mode.READING) {
            throw new RuntimeException("internal error : file guts-container [" + nameForStats + "] "
                    + "unexpected mode [" + mode + "]");
        }
        return super.getImmutableContainersForRead(hierarchyIdx);
    }

    @Override
    public void getGutsForStats(N_FactPageLevelStats stats, int hierarchyIndex, int memberIndex) {
        // nothing to do here
    }

    @Override
    protected void duplicateImmutableContainers(N_PointableRoaringBuffer highLow, int toHierarchyIdx, int toMemberIdx) {
        // Only the target hierarchy is reopened; APPEND opens the existing file without
        // truncating, so earlier offsets stay valid.
        N_FactPageFileImmutableContainers i = iContainers[toHierarchyIdx];
        if (i != null) {
            i.openForAppending(StandardOpenOption.APPEND);
        }
        try {
            super.duplicateImmutableContainers(highLow, toHierarchyIdx, toMemberIdx);
        } finally {
            // reopen for memory map the addition
            i = iContainers[toHierarchyIdx];
            i.memoryMapForReading();
        }
    }

    @Override
    public int toImmutableContainer(boolean forDuplicate, int hierarchyIdx, int memberIdx, N_RoaringMappableContainer container) {
        // Duplicates leave the mode unchanged; any other conversion first reopens all hierarchies
        // for appending.
        if (!forDuplicate) {
            switchToBuildingMode();
        }
        return super.toImmutableContainer(forDuplicate, hierarchyIdx, memberIdx, container);
    }

    @Override
    protected N_FactPageFileImmutableContainers createImmutableContainer(int hierarchyIdx) {
        // New hierarchies open with CREATE_NEW at once, so their file must not exist yet.
        return new N_FactPageFileImmutableContainers(schemaDef,
                nameForStats,
                hierarchyIdx,
                configuration,
                true);
    }

    @Override
    protected void onRestoreCompleted() {
        // The superclass completion runs before the restored files are mapped.
        super.onRestoreCompleted();

        switchToReadingMode();
    }

    @Override
    protected void restoreImmutableContainers(N_RestoreContext context, S_BackupInputStream in) throws IOException {
        // Stream layout: the hierarchy count, then for each slot a marker int, which is -1 for an
        // empty slot and is otherwise followed by that hierarchy's save output.
        this.iContainers = new N_FactPageFileImmutableContainers[in.readInt()];

        for (int hh  = 0; hh < iContainers.length; hh++) {
            // On cancel, the remaining slots stay null and later loops skip them.
            if (context.isCancelling()) {
                return;
            }
            int marker = in.readInt();
            if (marker != -1) {
                N_FactPageFileImmutableContainers hierarchy = (iContainers[hh] = new N_FactPageFileImmutableContainers(
                        schemaDef,
                        nameForStats,
                        hh,
                        configuration,
                        true));

                // nota: remember appender is open
                hierarchy.restore(context, in);
            }
        }
    }

    private void switchToBuildingMode() {
        if (mode == Mode.BUILDING) {
            return; // already building
        }
        OlapLoggers.BUILDER.info("[facts] file guts-container [" + nameForStats + "] BUILDING");

        for (N_FactPageFileImmutableContainers hierarchy : iContainers) {
            if (hierarchy != null) {
                // CREATE reopens existing files without truncating, so new records follow those
                // already written.
                hierarchy.openForAppending(StandardOpenOption.CREATE);
            }
        }
        this.mode = Mode.BUILDING;
    }

    private void switchToReadingMode() {
        if (mode == Mode.READING) {
            return; // already reading
        }
        OlapLoggers.BUILDER.info("[facts] file guts-container [" + nameForStats + "] READING");

        // Each hierarchy closes its appender and maps its file.
        for (N_FactPageFileImmutableContainers hierarchy : iContainers) {
            if (hierarchy != null) {
                hierarchy.memoryMapForReading();
            }
        }

        this.mode = Mode.READING;
    }
}
