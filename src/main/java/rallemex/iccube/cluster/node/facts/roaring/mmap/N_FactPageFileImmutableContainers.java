/*
 * Stores one hierarchy's serialized roaring containers in a single append-only file and reads them
 * back through a memory mapping. An instance is either appending, through a FileChannel opened by
 * openForAppending, or reading, through the N_MappedFile set by memoryMapForReading, and each of
 * those two methods drops the other state first. add needs the appending state and returns the
 * byte offset where a record starts; getMappeableContainer later takes that offset while in the
 * reading state. save streams the mapped file as a length followed by its bytes, and restore
 * appends that same stream into an open file.
 */
package rallemex.iccube.cluster.node.facts.roaring.mmap;

import rallemex.common.system.CdRamUsageEstimator;
import rallemex.common.utils.CdPaginatedByteArrayContainerOverflow;
import rallemex.iccube.cleaner.OlapFileCleaner;
import rallemex.iccube.cluster.node.backup.N_BackupContext;
import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.node.facts.roaring.N_FactPageImmutableContainersI;
import rallemex.iccube.cluster.node.facts.roaring.N_MappeableContainers;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;
import rallemex.iccube.cluster.shared.backup.S_BackupOutputStream;
import rallemex.iccube.cluster.shared.schema.S_HierarchyDef;
import rallemex.iccube.cluster.shared.schema.S_SchemaDef;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.jetbrains.annotations.Nullable;
import org.roaringbitmap.buffer.MappeableContainer;

public class N_FactPageFileImmutableContainers implements N_FactPageImmutableContainersI {
    /**
     * Offsets are returned as 32-bit ints and read back as unsigned, so a record may only start
     * below 2^32 bytes.
     */
    private static final long MAX_MAGIC_NUMBER = 4294967296L;
    /**
     * Computed once and then shared by all instances through this static field; -1 means not yet
     * computed.
     */
    private static long SHALLOW_SIZE_OF = -1;

    private final S_SchemaDef schemaDef;
    private final String nameForStats;
    private final int hierarchyIdx;
    private final N_FactPageRoaringBitmapFileConfiguration configuration;
    private final String filePath;

    /**
     * Set while the file is open for appending; add and restore write through it.
     */
    @Nullable private FileChannel appender;
    /**
     * Set while the file is mapped for reading; getMappeableContainer and save read from it.
     */
    @Nullable private N_MappedFile mmap;

    public N_FactPageFileImmutableContainers(
            S_SchemaDef schemaDef,
            String nameForStats,
            int hierarchyIdx,
            N_FactPageRoaringBitmapFileConfiguration configuration,
            boolean openForAppending) {
        this.schemaDef = schemaDef;
        this.nameForStats = nameForStats;
        this.hierarchyIdx = hierarchyIdx;
        this.configuration = configuration;
        this.filePath = configuration.getFilePath(hierarchyIdx);

        // This uses CREATE_NEW, so construction fails with a RuntimeException wrapping the
        // IOException if the file already exists.
        if (openForAppending) {
            openForAppending(StandardOpenOption.CREATE_NEW);
        }
    }

    @Override
    public long sizeOf() {
        // The first call on any instance computes the shallow size and later calls reuse it; the
        // bytes on disk are not counted here.
        long size = SHALLOW_SIZE_OF != -1
                ? SHALLOW_SIZE_OF
                : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
        // fileSize in general calling fileSizeOf()
        return size;
    }

    /**
     * Opens the file read-only on each call just to get its length, so it works in either state
     * but throws if the file is missing.
     */
    public long fileSizeOf() {
        try (FileChannel fileChannel = FileChannel.open(Paths.get(filePath), StandardOpenOption.READ)) {
            return fileChannel.size();
        } catch (IOException ex) {
            throw new RuntimeException("IO error : file guts-container [" + nameForStats + "]"
                    + " hierarchy:" + hierarchyIdx
                    + " while opening for file size", ex);
        }
    }

    /**
     * createOption decides how an existing file is treated: CREATE_NEW demands a new file, while
     * CREATE or APPEND reopen the existing one without truncating. With APPEND every write lands
     * at the current end, which lets add use the file size as the record offset.
     */
    public void openForAppending(StandardOpenOption createOption) {
        OlapLoggers.BUILDER.debug("[facts] file guts-container [" + nameForStats + "]"
                + " hierarchy:" + hierarchyIdx
                + " APPENDING");

        closeMemoryMapping();    // just in case

        try {
            // For appending and writing, you must include APPEND (and often WRITE, CREATE)
            this.appender = FileChannel.open(Paths.get(filePath),
                    createOption, StandardOpenOption.WRITE, StandardOpenOption.APPEND);
        } catch (IOException ex) {
            throw new RuntimeException("IO error : file guts-container [" + nameForStats + "]"
                    + " hierarchy:" + hierarchyIdx
                    + " while opening for appending", ex);
        }
    }

    /**
     * The read-only channel is closed on leaving the try block while the N_MappedFile is kept; the
     * guts container calls this again after appending duplicates.
     */
    public void memoryMapForReading() {
        OlapLoggers.BUILDER.debug("[facts] file guts-container [" + nameForStats + "]"
                + " hierarchy:" + hierarchyIdx
                + " READING");

        closeAppender();    // just in case but in principle, it is just create

        try (FileChannel fileChannel = FileChannel.open(Paths.get(filePath), StandardOpenOption.READ)) {
            // The mapping is released once it is no longer reachable, which is why
            // closeMemoryMapping only clears the reference.
            this.mmap = new N_MappedFile(fileChannel);
        } catch (IOException ex) {
            throw new RuntimeException("IO error : file guts-container [" + nameForStats + "]"
                    + " hierarchy:" + hierarchyIdx
                    + " while memory mapping for reading", ex);
        }
    }

    /**
     * Both states are released before the file is deleted or handed to the cleaner.
     */
    public void cleanupResource(OlapFileCleaner fileCleaner) {
        OlapLoggers.BUILDER.info("[facts] file guts-container [" + nameForStats + "]"
                + " hierarchy:" + hierarchyIdx
                + " CLEANUP");

        closeMemoryMapping();
        closeAppender();
        deleteFile(fileCleaner);
    }

    @Override
    public int add(byte[] container) throws CdPaginatedByteArrayContainerOverflow {
        // Requires openForAppending to have been called; without an appender nothing is written.
        FileChannel fc = appender;
        if (fc == null) {
            throw new RuntimeException("internal error : file guts-container [" + nameForStats + "] "
                    + "unexpected missing appender");
        }
        ByteBuffer buffer = ByteBuffer.wrap(container);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        long pos;
        try {
            // In APPEND mode the current size is where the record will start. Example: after
            // records of 16 and 40 bytes, the third starts at 56 and 56 is returned.
            pos = fc.size();
            // Only the start offset is checked, so the last record may run past 2^32 bytes; once
            // the file reaches that size, every further add throws the overflow exception.
            if (pos >= MAX_MAGIC_NUMBER) {
                S_HierarchyDef hierarchy = schemaDef.lookupHierarchy(hierarchyIdx);
                String h = hierarchy != null
                        ? hierarchy.getName()
                        : String.valueOf(hierarchyIdx);
                String errorInfo = "[facts] guts-containers [" + nameForStats + "] [hierarchy:" + h +"] ";

                String error = errorInfo
                        + " unexpected containers size [" + pos + "]";
                throw new CdPaginatedByteArrayContainerOverflow(error);
            }
            // FileChannel.write may write fewer bytes than remain, so it is repeated until the
            // buffer is drained.
            while (buffer.hasRemaining()) {
                fc.write(buffer);
            }
        } catch (IOException ex) {
            throw new RuntimeException("IO error : file guts-container [" + nameForStats + "]"
                    + " hierarchy:" + hierarchyIdx
                    + " while adding container", ex);
        }
        // Offsets of 2^31 and above become negative ints; getMappeableContainer undoes this with
        // Integer.toUnsignedLong.
        return (int) pos;
    }

    @Override
    public MappeableContainer getMappeableContainer(int magicNumber) {
        // Requires memoryMapForReading to have been called.
        N_MappedFile ms = mmap;
        if (ms == null) {
            throw new RuntimeException("internal error : file guts-container [" + nameForStats + "] "
                    + "unexpected missing mapped buffer");
        }

        // magicNumber is unsigned but Java reads us as signed
        //  so we have to convert to unsigned for no overflow
        long pos = Integer.toUnsignedLong(magicNumber);

        // Each record starts with a 3-byte header: a little-endian 16-bit length that includes the
        // header, then the container type ordinal passed to N_MappeableContainers.build.
        byte s1 = ms.get(pos);
        byte s2 = ms.get(pos + 1);
        byte s3 = ms.get(pos + 2);

        // The char cast keeps the length in 0..65535. Example: header bytes 0x10 0x00 0x02 give
        // size 16 and ordinal 2, so the payload is the 13 bytes starting at pos + 3.
        int size = (char) (((s1 & 0xFF) | ((s2 & 0xFF) << 8)));
        int ordinal = (s3 & 0xFF);

        ByteBuffer buffer = ms.slice(pos + 3, size - 3)
                .order(ByteOrder.LITTLE_ENDIAN);

        return N_MappeableContainers.build(ordinal, buffer);
    }

    @Override
    public int serializedSizeInBytesAtIndexForStats(int magicNumber) {
        // Always 0: this file-backed store reports no per-container sizes for stats.
        return 0;
    }

    private void closeMemoryMapping() {
        this.mmap = null;
    }

    /**
     * Close failures are swallowed, so cleanupResource still goes on to delete the file.
     */
    private void closeAppender() {
        if (appender != null) {
            try {
                appender.close();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * If delete returns false or anything throws, a warning is logged and the file is registered
     * with the cleaner instead.
     */
    private void deleteFile(OlapFileCleaner fileCleaner) {
        File f = null;
        try {
            f = Paths.get(filePath).toFile();
            if (!f.delete()) {
                OlapLoggers.BUILDER.warn("[facts] file guts-container [" + nameForStats + "]"
                        + " hierarchy:" + hierarchyIdx
                        + " could not delete [" + f.getAbsolutePath() + "]");
                fileCleaner.register(f);
            }
        } catch (Exception ignored) {
            OlapLoggers.BUILDER.warn("[facts] file guts-container [" + nameForStats + "]"
                    + " hierarchy:" + hierarchyIdx
                    + " could not delete ["
                    + (f != null ? f.getAbsolutePath() : filePath) + "]");
            fileCleaner.register(f);
        }
    }

    @Override
    public void save(N_BackupContext context, S_BackupOutputStream out) throws IOException {
        // Needs the reading state, because the bytes are copied out of the mapping.
        N_MappedFile ms = mmap;
        if (ms == null) {
            S_HierarchyDef hierarchy = schemaDef.lookupHierarchy(hierarchyIdx);
            String h = hierarchy != null
                    ? hierarchy.getName()
                    : String.valueOf(hierarchyIdx);
            String errorInfo = "[facts] guts-containers [" + nameForStats + "] [hierarchy:" + h +"] ";
            throw new RuntimeException("internal error : unexpected missing memory mapped file " + errorInfo);
        }
        // The length goes first so that restore knows how many bytes follow.
        long size = ms.byteSize();
        out.writeLong(size);

        final int bufferSize = 4096;
        // Copies in 4096-byte slices; for example, a 10000-byte file is written as 4096, 4096 and
        // 1808 bytes.
        for (long offset = 0; offset < size; offset += bufferSize) {
            int chunkSize = (int) Math.min(bufferSize, size - offset);
            ByteBuffer buffer = ms.slice(offset, chunkSize);
            out.writeBytes(buffer, chunkSize);
        }
    }

    @Override
    public void restore(N_RestoreContext context, S_BackupInputStream in) throws IOException {
        // Needs the appending state; the guts container restores into instances built with
        // openForAppending true, which means a new empty file.
        FileChannel fc = appender;
        if (fc == null) {
            S_HierarchyDef hierarchy = schemaDef.lookupHierarchy(hierarchyIdx);
            String h = hierarchy != null
                    ? hierarchy.getName()
                    : String.valueOf(hierarchyIdx);
            String errorInfo = "[facts] guts-containers [" + nameForStats + "] [hierarchy:" + h +"] ";
            throw new RuntimeException("internal error : unexpected missing file " + errorInfo);
        }

        byte[] bytes = new byte[4096];
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        int read;
        long bytesToRead = in.readLong();
        while (bytesToRead > 0) {
            int toRead = (int) Math.min(bytes.length, bytesToRead);
            // in.read may return fewer bytes than asked for, so only the bytes actually read are
            // copied and subtracted from bytesToRead.
            read = in.read(bytes, 0, toRead);
            // The one buffer is reused for every chunk; clear, put and flip leave exactly the
            // bytes just read ready to be written.
            buffer.clear();
            buffer.put(bytes, 0, read);
            buffer.flip();
            while (buffer.hasRemaining()) {
                fc.write(buffer);
            }
            bytesToRead -= read;
        }
    }

    @Override
    public String toString() {
        // The mapping is checked first, so an instance that has one reports READING whatever the
        // appender field holds.
        return mmap != null
                ? "READING"
                : (appender != null
                    ? "APPENDING"
                    : "N/A");
    }
}
