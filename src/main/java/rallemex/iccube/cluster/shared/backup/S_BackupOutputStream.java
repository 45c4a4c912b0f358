/*
 * Writes a backup file as a stream of binary values: a header of three ints, then a payload that
 * goes through either an LZ4 block compressor or a plain buffer, as the backup configuration
 * selects. Each write method pushes values into the DataOutputStream chain built in the
 * constructor and adds to a running byte count. sync() uses that count and the start time to log
 * throughput and, when compressing, a ratio against the file stream's own size. Arrays of pairs
 * are written as two columns, one per pair side, each tagged with a type code from S_BackupHelper.
 */
package rallemex.iccube.cluster.shared.backup;

import rallemex.common.collection.CdCPair;
import rallemex.common.utils.CdSizeUtils;
import rallemex.common.utils.CdTimeUtils;
import rallemex.iccube.cluster.shared.backup.file.S_BackupFileOutputStream;
import rallemex.iccube.configuration.component.OlapEngineBackupConfiguration;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import net.jpountz.lz4.LZ4BlockOutputStream;
import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Factory;

import org.apache.commons.io.IOUtils;
import org.joda.time.CdJodaTimeUtil;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class S_BackupOutputStream extends OutputStream {

    /**
     * Fixed at false, so isDebug() always returns false.
     */
    private final boolean debug = false;

    private final ByteOrder byteOrder;

    private final File file;
    private final S_BackupFileOutputStream fOut;
    private final DataOutputStream out;

    /**
     * Set once from the configuration; sync() reads it to decide whether to log compression
     * figures.
     */
    private boolean compressing;

    private long startMS;
    /**
     * Payload byte count before compression, added to by the write methods; the header is not
     * included because the count is reset after the header is written.
     */
    private long sizeB;


    public S_BackupOutputStream(OlapEngineBackupConfiguration configuration, File file) throws IOException {
        // Uses the platform's native byte order for the header flag.
        this(ByteOrder.nativeOrder(), configuration, file);
    }

    public S_BackupOutputStream(ByteOrder byteOrder, OlapEngineBackupConfiguration configuration, File file) throws IOException {
        this.byteOrder = byteOrder;
        this.file = file;

        fOut = S_BackupFileOutputStream.create(file, configuration.getMaxFileSizeB());
        compressing = configuration.isCompressing();

        // header: 0, byte order flag, compression flag

        DataOutputStream header = new DataOutputStream(fOut);
        // The header is written straight to the file stream, before any compressor or buffer wraps
        // it, so it is never compressed and a reader can see the compression flag before choosing
        // how to decode the rest.
        header.writeInt(0);
        // Flag is 0 for little-endian and 1 for any other order.
        header.writeInt(byteOrder == ByteOrder.LITTLE_ENDIAN ? 0 : 1);
        header.writeInt(compressing ? 1 : 0);
        header.flush();

        if (compressing) {
            LZ4Compressor compressor = LZ4Factory.fastestInstance().fastCompressor();
            int blockSize = configuration.getCompressionBlockSizeB();
            // Every later write goes through this wrapper; the file stream receives LZ4 blocks of
            // at most blockSize uncompressed bytes.
            out = new DataOutputStream(new LZ4BlockOutputStream(fOut, blockSize, compressor));
            OlapLoggers.BACKUP_X.debug("[backup] writing [LZ4] [" + blockSize + "] " + file.getName());
        } else {
            int bufferSize = configuration.getOutBufferSizeB();
            out = new DataOutputStream(new BufferedOutputStream(fOut, bufferSize));
            OlapLoggers.BACKUP_X.debug("[backup] writing [no compression] [" + bufferSize + "] " + file.getName());
        }

        // The clock starts after setup, so the speeds logged by sync() cover only the time from
        // here to the sync call.
        startMS = System.currentTimeMillis();
        sizeB = 0;
    }


    public boolean isDebug() {
        return debug;
    }


    public ByteOrder getByteOrder() {
        return byteOrder;
    }


    /**
     * As with any OutputStream, only the low 8 bits of value are written.
     */
    public void write(int value) throws IOException {
        writeByte(value);
    }


    @Override
    public void write(byte[] values) throws IOException {
        writeBytes(values);
    }


    @Override
    public void write(byte[] values, int off, int len) throws IOException {
        writeBytes(values, off, len);
    }

    /*
     **** bytes
     */

    public void writeByte(int value) throws IOException {
        out.write(value);
        sizeB += Byte.BYTES;
    }


    public void writeBytes(byte[] values) throws IOException {
        writeBytes(values, 0, values.length);
    }


    public void writeBytes(byte[] values, int offset, int len) throws IOException {
        out.write(values, offset, len);
        sizeB += len;
    }


    /**
     * Copies len bytes from the buffer's current position, advancing it, through a 4096-byte
     * scratch array; a buffer with fewer than len bytes remaining makes get() throw. Zero or
     * negative len writes nothing.
     */
    public void writeBytes(ByteBuffer values, int len) throws IOException {
        if (len <= 0) {
            return;
        }

        byte[] buffer = new byte[4096];
        int bufferLength = buffer.length;
        int bytesToWrite = bufferLength;
        if (len < bufferLength) {
            bytesToWrite = len;
        }
        int totalWritten = 0;
        int written = 0;
        while (bytesToWrite > 0) {
            values.get(buffer, 0, bytesToWrite);
            out.write(buffer, 0, bytesToWrite);
            written += bytesToWrite;
            totalWritten += bytesToWrite;
            // Example: len 10000 gives chunks of 4096, 4096 and then 1808, after which this
            // becomes 0 and the loop ends.
            bytesToWrite = Math.min(len - written, bufferLength);
        }

        if (totalWritten != len) {
            throw new IOException("could not write [" + len + "] bytes: actual count [" + totalWritten + "]");
        }
        sizeB += len;
    }


    /**
     * The length prefix counts UTF-8 bytes, not characters: "é" writes the int 2 followed by two
     * bytes, and an empty string writes only the int 0.
     */
    public void writeUTF8(String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writeInt(bytes.length);
        writeBytes(bytes);
    }

    /*
     **** primitives
     */

    public void writeShorts(short[] values) throws IOException {
        for (int ii = 0; ii < values.length; ii++) {
            out.writeShort(values[ii]);
        }
        sizeB += values.length * Short.BYTES;
    }


    public void writeChar(char value) throws IOException {
        out.writeChar(value);
        sizeB += Character.BYTES;
    }


    public void writeInt(int value) throws IOException {
        out.writeInt(value);
        sizeB += Integer.BYTES;
    }


    public void writeLong(long value) throws IOException {
        out.writeLong(value);
        sizeB += Long.BYTES;
    }


    public void writeInts(int[] values) throws IOException {
        for (int ii = 0; ii < values.length; ii++) {
            out.writeInt(values[ii]);
        }
        sizeB += values.length * Integer.BYTES;
    }


    public void writeLongs(long[] values) throws IOException {
        for (int ii = 0; ii < values.length; ii++) {
            out.writeLong(values[ii]);
        }
        sizeB += values.length * Long.BYTES;
    }


    public void writeFloats(float[] values) throws IOException {
        for (int ii = 0; ii < values.length; ii++) {
            out.writeFloat(values[ii]);
        }
        sizeB += values.length * Float.BYTES;
    }


    public void writeDoubles(double[] values) throws IOException {
        for (int ii = 0; ii < values.length; ii++) {
            out.writeDouble(values[ii]);
        }
        sizeB += values.length * Double.BYTES;
    }

    /*
     **** comparables
     */

    public void writeComparables(Comparable[] values) throws IOException {
        // An empty array writes nothing at all, not even the type tag, so a reader has to know
        // from context whether a list follows.
        if (values.length == 0) {
            return;
        }

        Comparable value0 = values[0];
        // Only arrays of CdCPair are supported; a null or other first element throws before
        // anything is written.
        if (!(value0 instanceof CdCPair<?, ?>)) {
            throw new RuntimeException("internal error: inconsistent comparable list usage : "
                    + (value0 != null ? value0.getClass().getName() : "<null>"));
        }

        out.writeInt(S_BackupHelper.TYPE_PAIRS);

        // the list ends at the first null entry
        int len = 0;
        // Example: [p, p, null, p] gives len 2, and the trailing p is ignored.
        for (len = 0; len < values.length; ++len) {
            if (values[len] == null) {
                break;
            }
        }

        out.writeInt(len);
        // All first components are written as one column, then all second components as another.
        writePairs(values, len, true);
        writePairs(values, len, false);
    }


    /**
     * The column type is chosen from the first pair's value on the requested side; later pairs are
     * cast to that type, so a column holding mixed types fails with a ClassCastException partway
     * through writing.
     */
    private void writePairs(Comparable[] pairs, int len, boolean fst) throws IOException {
        CdCPair<?, ?> pair0 = (CdCPair<?, ?>) pairs[0];
        Comparable<?> value0 = pair0.value(fst);

        if (value0 instanceof LocalDateTime) {
            writePairs_LocalDateTimes(pairs, len, fst);
        } else if (value0 instanceof LocalDate) {
            writePairs_LocalDates(pairs, len, fst);
        } else if (value0 instanceof Double) {
            writePairs_Doubles(pairs, len, fst);
        } else if (value0 instanceof Float) {
            writePairs_Floats(pairs, len, fst);
        } else if (value0 instanceof Long) {
            writePairs_Longs(pairs, len, fst);
        } else if (value0 instanceof Integer) {
            writePairs_Integers(pairs, len, fst);
        } else if (value0 instanceof Short) {
            writePairs_Shorts(pairs, len, fst);
        } else {
            throw new RuntimeException("internal error: inconsistent comparable list usage (item) : "
                    + (value0 != null ? value0.getClass().getName() : "<null>"));
        }
    }


    private void writePairs_LocalDateTimes(Comparable[] pairs, int len, boolean fst) throws IOException {
        out.writeInt(S_BackupHelper.TYPE_LOCAL_DATE_TIMES);
        for (int ii = 0; ii < len; ii++) {
            Comparable value = ((CdCPair) pairs[ii]).value(fst);
            LocalDateTime tValue = (LocalDateTime) value;
            // Stored as a long of milliseconds in the default chronology.
            out.writeLong(CdJodaTimeUtil.toDefaultChronologyMillis(tValue));
        }
        sizeB += len * Long.BYTES;
    }


    private void writePairs_LocalDates(Comparable[] pairs, int len, boolean fst) throws IOException {
        out.writeInt(S_BackupHelper.TYPE_LOCAL_DATES);
        for (int ii = 0; ii < len; ii++) {
            Comparable value = ((CdCPair) pairs[ii]).value(fst);
            LocalDate tValue = (LocalDate) value;
            // Stored as an int count of days in the default chronology.
            out.writeInt(CdJodaTimeUtil.toDefaultChronologyDays(tValue));
        }
        sizeB += len * Integer.BYTES;
    }


    private void writePairs_Doubles(Comparable[] pairs, int len, boolean fst) throws IOException {
        out.writeInt(S_BackupHelper.TYPE_DOUBLES);
        for (int ii = 0; ii < len; ii++) {
            Comparable value = ((CdCPair) pairs[ii]).value(fst);
            Double tValue = (Double) value;
            out.writeDouble(tValue);
        }
        sizeB += len * Double.BYTES;
    }


    private void writePairs_Floats(Comparable[] pairs, int len, boolean fst) throws IOException {
        out.writeInt(S_BackupHelper.TYPE_FLOATS);
        for (int ii = 0; ii < len; ii++) {
            Comparable value = ((CdCPair) pairs[ii]).value(fst);
            Float tValue = (Float) value;
            out.writeFloat(tValue);
        }
        sizeB += len * Float.BYTES;
    }


    private void writePairs_Longs(Comparable[] pairs, int len, boolean fst) throws IOException {
        out.writeInt(S_BackupHelper.TYPE_LONGS);
        for (int ii = 0; ii < len; ii++) {
            Comparable value = ((CdCPair) pairs[ii]).value(fst);
            Long tValue = (Long) value;
            out.writeLong(tValue);
        }
        sizeB += len * Long.BYTES;
    }


    private void writePairs_Integers(Comparable[] pairs, int len, boolean fst) throws IOException {
        out.writeInt(S_BackupHelper.TYPE_INTEGERS);
        for (int ii = 0; ii < len; ii++) {
            Comparable value = ((CdCPair) pairs[ii]).value(fst);
            Integer tValue = (Integer) value;
            out.writeInt(tValue);
        }
        sizeB += len * Integer.BYTES;
    }


    private void writePairs_Shorts(Comparable[] pairs, int len, boolean fst) throws IOException {
        out.writeInt(S_BackupHelper.TYPE_SHORTS);
        for (int ii = 0; ii < len; ii++) {
            Comparable value = ((CdCPair) pairs[ii]).value(fst);
            Short tValue = (Short) value;
            out.writeShort(tValue);
        }
        sizeB += len * Short.BYTES;
    }

    /*
     **** plumbing
     */

    public void flush() throws IOException {
        out.flush();
    }


    /**
     * Flushes the wrapper chain first so that buffered or pending compressed data reaches the file
     * before the file stream's sync, then logs what was written.
     */
    public void sync() throws IOException {
        OlapLoggers.BACKUP_X.debug("[backup] starting fsync() " + "[" + file.getName() + "]");

        out.flush();
        fOut.sync();

        if (sizeB == 0) {
            OlapLoggers.BACKUP_X.debug("[backup] completed fsync() " + "[" + file.getName() + "] [no data written]");
            return;
        }

        long elapsedMS = System.currentTimeMillis() - startMS;
        // Guards the speed division below; a sync within the same millisecond logs only the size.
        if (elapsedMS == 0) {
            OlapLoggers.BACKUP_X.debug("[backup] completed fsync() " + "[" + file.getName() + "] [" + CdSizeUtils.format(sizeB) + "]");
            return;
        }

        double rawSizeM = sizeB / 1024.0 / 1024.0;
        // Megabytes per second: 100 MiB over 2000 ms gives 100 / 2000 * 1000 = 50.
        int rawSpeedMS = (int) (rawSizeM / elapsedMS * 1000.0);

        if (!compressing) {
            OlapLoggers.BACKUP_X
                    .debug("[backup] completed fsync() " + "[" + file.getName() + "] [" + CdTimeUtils.formatMillis(elapsedMS) + "] [" + CdSizeUtils.format(sizeB)
                            + "] [" + rawSpeedMS + "MB/s]");
        } else {
            double compressedSizeB = fOut.getSizeB();
            // Uncompressed bytes over bytes reported by the file stream: 100 MiB raw against 25
            // MiB on file logs a ratio of 4.0.
            double compressionRatio = sizeB / compressedSizeB;
            double compressedSizeM = compressedSizeB / 1024.0 / 1024.0;
            int compressedSpeedMS = (int) (compressedSizeM / elapsedMS * 1000.0);
            OlapLoggers.BACKUP_X
                    .debug("[backup] completed fsync() " + "[" + file.getName() + "] [" + CdTimeUtils.formatMillis(elapsedMS) + "] [" + CdSizeUtils.format(sizeB)
                            + "] [" + rawSpeedMS + "MB/s] [compressed:" + CdSizeUtils.format(compressedSizeB) +
                            "] [compression-ratio:" + String.format("%.1f", compressionRatio) +
                            "] [compressed-speed:" + compressedSpeedMS + "MB/s]"
                    );
        }
    }


    @Override
    public void close() throws IOException {
        // Closing the outer DataOutputStream closes each wrapper down to the file stream, so
        // buffered or compressed data is written out first.
        out.close();
    }


    public void closeQuietly() {
        // Same chain close as close(), but IOUtils swallows any IOException, for use on error
        // paths.
        IOUtils.closeQuietly(out);
    }
}
