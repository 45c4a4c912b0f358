/*
 * Reads a backup file made of a raw header of three ints (magic, byte order flag, compression
 * flag) followed by a body read through either an LZ4 block stream or a buffered stream over the
 * same file stream. Typed read methods decode values through a DataInputStream and add the bytes
 * they consume to a running count. sync uses that count, the time since construction and the file
 * stream's own size to log throughput and compression ratio. readInt and readBackInt share a
 * one-int look-ahead slot, and comparable arrays are rebuilt from a type tag followed by two typed
 * columns.
 */
package rallemex.iccube.cluster.shared.backup;

import rallemex.common.collection.CdCPair;
import rallemex.common.utils.CdSizeUtils;
import rallemex.common.utils.CdTimeUtils;
import rallemex.iccube.cluster.shared.backup.file.S_BackupFileInputStream;
import rallemex.iccube.configuration.component.OlapEngineBackupConfiguration;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import net.jpountz.lz4.LZ4BlockInputStream;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.Nullable;
import org.joda.time.CdJodaTimeUtil;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class S_BackupInputStream extends InputStream {
    private final ByteOrder byteOrder;
    private final boolean nativeByteOrder;
    private final File file;

    private final DataInputStream in;
    private final int magic;
    private final boolean compressing;
    /**
     * Kept beside the wrapping streams so sync can ask it for the number of file bytes read.
     */
    private S_BackupFileInputStream fIn;
    private long startMS;
    /**
     * Counts bytes consumed by the typed read methods, not bytes pulled from the file; type tags
     * read in the comparable methods are not counted.
     */
    private long sizeB;

    /**
     * Holds an int pushed back by readBackInt until the next readInt returns it.
     */
    @Nullable
    private Integer lookAhead;

    //------------------------------------------------------------------------------------------------------------------
    //
    //		Constructor
    //
    //------------------------------------------------------------------------------------------------------------------
    public S_BackupInputStream(OlapEngineBackupConfiguration configuration, File file) throws IOException {
        this.file = file;
        fIn = S_BackupFileInputStream.create(file);
        // The header is read through an unbuffered DataInputStream directly on fIn, so exactly the
        // header ints are consumed before the body wrapper is installed.
        DataInputStream header = new DataInputStream(fIn);

        magic = header.readInt();

        int bOrder = header.readInt();
        // A header value of 0 means little-endian; any other value means big-endian.
        byteOrder = bOrder == 0 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
        nativeByteOrder = ByteOrder.nativeOrder() == byteOrder;

        int _compressing = header.readInt();
        // Any nonzero flag selects the LZ4 body stream.
        compressing = _compressing != 0;

        if (compressing) {
            in = new DataInputStream(new LZ4BlockInputStream(fIn));
            OlapLoggers.BACKUP_X.debug("[backup] reading [LZ4] " + file.getName());
        } else {
            // The configured buffer size only applies to the uncompressed path.
            int bufferSize = configuration.getInBufferSizeB();
            in = new DataInputStream(new BufferedInputStream(fIn, bufferSize));
            OlapLoggers.BACKUP_X.debug("[backup] reading [no compression] " + file.getName());
        }

        // The timer and byte count start after the header, so header bytes are not part of the
        // logged size.
        startMS = System.currentTimeMillis();
        sizeB = 0;
    }

    //------------------------------------------------------------------------------------------------------------------
    //
    //		Read buffers
    //
    //------------------------------------------------------------------------------------------------------------------
    public ByteOrder getByteOrder() {
        return byteOrder;
    }

    @Override
    public int read() throws IOException {
        // sizeB grows by one even when the call returns -1 at end of stream.
        int value = in.read();

        sizeB++;
        return value;
    }

    @Override
    public int read(byte[] values) throws IOException {
        // readBytes either fills the whole array or throws, so the full length is returned; end of
        // stream surfaces as an IOException, never as -1 or a short count.
        readBytes(values);
        return values.length;
    }

    @Override
    public int read(byte[] values, int off, int len) throws IOException {
        readBytes(values, off, len);
        return len;
    }

    public void readBytes(byte[] values) throws IOException {
        readBytes(values, 0, values.length);
    }

    public void readBytes(byte[] values, int off, int len) throws IOException {
        if (len <= 0)
            return;

        // Each pass writes at off + len - bytesToRead; with len 10 and a first read of 6,
        // bytesToRead drops to 4 and the next read starts at off + 6.
        int bytesToRead = len;
        for (int read; bytesToRead > 0; bytesToRead -= read)
            if (-1 == (read = in.read(values, off + len - bytesToRead, bytesToRead)))
                break;

        // A nonzero remainder means the stream ended before len bytes arrived.
        if (0 != bytesToRead)
            throw new IOException("could not read [" + len + "] bytes: remaining [" + bytesToRead + "]");

        sizeB += len;
    }

    public void readBytes(ByteBuffer values, int len) throws IOException {
        if (len <= 0)
            return;

        // Copies through a 4 KiB scratch array in chunks of min(remaining, 4096); for len 10000
        // the chunks are 4096, 4096, then 1808, and short reads just shrink the next request.
        byte[] buffer = new byte[4 * 1024];
        int bufferLength = buffer.length;
        int bytesToRead = bufferLength;
        if (len < bufferLength)
            bytesToRead = len;

        int totalRead = 0;
        for (int read; bytesToRead > 0; bytesToRead = Math.min(len - totalRead, bufferLength)) {
            if (-1 == (read = in.read(buffer, 0, bytesToRead)))
                break;

            // values needs at least len bytes remaining, otherwise ByteBuffer.put throws
            // BufferOverflowException.
            values.put(buffer, 0, read);
            totalRead += read;
        }

        if (totalRead != len)
            throw new IOException("could not read [" + len + "] bytes: actual count [" + totalRead + "]");

        sizeB += len;
    }

    public String readUTF8() throws IOException {
        // The length prefix goes through readInt, so a pushed-back int is consumed as the length;
        // a length of 0 yields an empty string because readBytes returns at once.
        int len = readInt();

        byte[] bytes = new byte[len];
        readBytes(bytes);

        String value = new String(bytes, StandardCharsets.UTF_8);
        return value;
    }

    public void readShorts(short[] values) throws IOException {
        for (int ii = 0; ii < values.length; ii++)
            values[ii] = in.readShort();

        // The count is added after the loop, so a read failing midway leaves sizeB unchanged for
        // that call.
        sizeB += values.length * 2;
    }

    public char readChar() throws IOException {
        char cc = in.readChar();
        sizeB += 2;

        return cc;
    }

    public void readChars(char[] values) throws IOException {
        for (int ii = 0; ii < values.length; ii++)
            values[ii] = in.readChar();

        sizeB += values.length * 2;
    }

    public int readInt() throws IOException {
        int val;
        // A pushed-back value is returned once and cleared; adding 4 here balances the 4
        // subtracted in readBackInt, so that int is counted only once.
        if (lookAhead == null)
            val = in.readInt();
        else {
            //noinspection RedundantCast
            val = (int) lookAhead;
            lookAhead = null;
        }
        sizeB += 4;

        return val;
    }

    /**
     * Only one value is held, and a second call overwrites it; only readInt consults the slot, so
     * the next read after a push-back must be readInt.
     */
    public void readBackInt(int value) {
        lookAhead = value;
        sizeB -= 4;
    }

    public long readLong() throws IOException {
        long val = in.readLong();
        sizeB += 8;

        return val;
    }

    public void readInts(int[] values) throws IOException {
        for (int ii = 0; ii < values.length; ii++)
            values[ii] = in.readInt();

        sizeB += values.length * 4;
    }

    public void readLongs(long[] values) throws IOException {
        for (int ii = 0; ii < values.length; ii++)
            values[ii] = in.readLong();

        sizeB += values.length * 8;
    }

    public void readFloats(float[] values) throws IOException {
        for (int ii = 0; ii < values.length; ii++)
            values[ii] = in.readFloat();

        sizeB += values.length * 4;
    }

    public void readDoubles(double[] values) throws IOException {
        for (int ii = 0; ii < values.length; ii++)
            values[ii] = in.readDouble();

        sizeB += values.length * 8;
    }

    public void readComparables(Comparable[] values) throws IOException {
        // An empty array reads nothing from the stream at all, not even a type tag.
        if (values.length == 0)
            return;

        // The tag is read directly from in, bypassing the look-ahead slot and the byte count.
        int type = in.readInt();
        if (type == S_BackupHelper.TYPE_PAIRS)
            readPairs(values);
        else
            throw new RuntimeException("internal error: inconsistent comparable list usage : " + type);
    }

    private void readPairs(Comparable[] values) throws IOException {
        // len is the number of encoded values per column; slots from len up to values.length stay
        // null in both columns, so those pairs hold null parts.
        int len = in.readInt();

        // The layout is column-wise: every first element, then every second element, each column
        // with its own type tag.
        Comparable[] fst = readPairs(values.length, len);
        Comparable[] snd = readPairs(values.length, len);

        // Pairs are formed index by index from the two columns.
        for (int ii = 0; ii < values.length; ii++)
            values[ii] = new CdCPair<>(fst[ii], snd[ii]);
    }

    private Comparable[] readPairs(int bufferLen, int len) throws IOException {
        // Each column carries its own tag, so the two halves of a pair may have different types.
        int type = in.readInt();

        if (type == S_BackupHelper.TYPE_LOCAL_DATE_TIMES)
            return readPairs_LocalDateTimes(bufferLen, len);
        else if (type == S_BackupHelper.TYPE_LOCAL_DATES)
            return readPairs_LocalDates(bufferLen, len);
        else if (type == S_BackupHelper.TYPE_DOUBLES)
            return readPairs_Doubles(bufferLen, len);
        else if (type == S_BackupHelper.TYPE_FLOATS)
            return readPairs_Floats(bufferLen, len);
        else if (type == S_BackupHelper.TYPE_LONGS)
            return readPairs_Longs(bufferLen, len);
        else if (type == S_BackupHelper.TYPE_INTEGERS)
            return readPairs_Integers(bufferLen, len);
        else if (type == S_BackupHelper.TYPE_SHORTS)
            return readPairs_Shorts(bufferLen, len);
        else
            throw new RuntimeException("internal error: inconsistent comparable list usage : " + type);
    }

    private LocalDateTime[] readPairs_LocalDateTimes(int bufferLen, int len) throws IOException {
        LocalDateTime[] values = new LocalDateTime[bufferLen];

        for (int ii = 0; ii < len; ii++)
            values[ii] = CdJodaTimeUtil.toDefaultChronologyDateTime(in.readLong());

        sizeB += len * 8;
        return values;
    }

    private LocalDate[] readPairs_LocalDates(int bufferLen, int len) throws IOException {
        LocalDate[] values = new LocalDate[bufferLen];

        for (int ii = 0; ii < len; ii++)
            values[ii] = CdJodaTimeUtil.toDefaultChronologyDate(in.readInt());

        sizeB += len * 4;
        return values;
    }

    private Double[] readPairs_Doubles(int bufferLen, int len) throws IOException {
        Double[] values = new Double[bufferLen];

        // The remaining column readers follow the same pattern, boxing each primitive into an
        // array sized bufferLen.
        for (int ii = 0; ii < len; ii++)
            values[ii] = in.readDouble();

        sizeB += len * 8;
        return values;
    }

    private Float[] readPairs_Floats(int bufferLen, int len) throws IOException {
        Float[] values = new Float[bufferLen];

        for (int ii = 0; ii < len; ii++)
            values[ii] = in.readFloat();

        sizeB += len * 4;
        return values;
    }

    private Long[] readPairs_Longs(int bufferLen, int len) throws IOException {
        Long[] values = new Long[bufferLen];

        for (int ii = 0; ii < len; ii++)
            values[ii] = in.readLong();

        sizeB += len * 8;
        return values;
    }

    private Integer[] readPairs_Integers(int bufferLen, int len) throws IOException {
        Integer[] values = new Integer[bufferLen];

        for (int ii = 0; ii < len; ii++)
            values[ii] = in.readInt();

        sizeB += len * 4;
        return values;
    }

    private Short[] readPairs_Shorts(int bufferLen, int len) throws IOException {
        Short[] values = new Short[bufferLen];

        for (int ii = 0; ii < len; ii++)
            values[ii] = in.readShort();

        sizeB += len * 2;
        return values;
    }

    //------------------------------------------------------------------------------------------------------------------
    //
    //		Close
    //
    //------------------------------------------------------------------------------------------------------------------
    public void sync() {
        // sync only logs statistics; it neither flushes nor closes anything.
        if (sizeB == 0)
            OlapLoggers.BACKUP_X.debug("[backup] restored [" + file.getName() + "] [no data written]");
        else {
            long elapsedMS = System.currentTimeMillis() - startMS;
            // A zero elapsed time would divide by zero in the speed figures, so only the size is
            // logged.
            if (elapsedMS == 0) {
                OlapLoggers.BACKUP_X.debug("[backup] restored [" + file.getName() + "] [" + CdSizeUtils.format(sizeB) + "]");
                return;
            }

            //---- raw data
            double rawSizeM = sizeB / 1024.0 / 1024.0;
            // Speed in MB per second; 200 MB read in 4000 ms gives 200 / 4000 * 1000 = 50.
            int rawSpeedMS = (int) (rawSizeM / elapsedMS * 1000);

            if (!compressing)
                OlapLoggers.BACKUP_X.debug("[backup] restored [" + file.getName() + "] [" + CdTimeUtils.formatMillis(elapsedMS) + "] [" + CdSizeUtils.format(sizeB) + "] [" + rawSpeedMS + "MB/s]");
            else {
                //---- compression
                double compressedSizeB = fIn.getSizeB();
                // The ratio compares decoded bytes with the bytes fIn reports reading; 300 MB
                // decoded from 100 MB gives 3.0.
                double compressionRatio = sizeB / compressedSizeB;

                //--- compressed speed
                double compressedSizeM = compressedSizeB / 1024.0 / 1024.0;
                int compressedSpeedMS = (int) (compressedSizeM / elapsedMS * 1000);

                OlapLoggers.BACKUP_X.debug("[backup] restored [" + file.getName() + "] [" + CdTimeUtils.formatMillis(elapsedMS) + "] [" + CdSizeUtils.format(sizeB) + "] [" + rawSpeedMS + "MB/s] " +
                        "[compressed:" + CdSizeUtils.format(compressedSizeB) + "] " +
                        "[compression-ratio:" + String.format("%.1f", compressionRatio) + "] " +
                        "[compressed-speed:" + compressedSpeedMS + "MB/s]");
            }
        }
    }

    @Override
    public void close() throws IOException {
        // Closing the outer DataInputStream closes each stream it wraps, down to the file stream.
        in.close();
    }

    public void closeQuietly() {
        // Any IOException raised while closing is swallowed.
        IOUtils.closeQuietly(in);
    }

}
