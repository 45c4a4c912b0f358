/*
 * Stores serialized output in a temporary file, passing it through an optional LZ4 or gzip
 * compressor, and streams it back out decompressed. create runs the callback against the
 * compressing file stream and builds the resource only after the streams are closed, so the
 * compressed data is complete on disk. The file sits in an AtomicReference: release swaps in null,
 * so only one caller deletes it, and afterwards length returns 0 and write throws. The two static
 * stream helpers are also used by the in-memory variant, so both storage modes share one encoding.
 */
package rallemex.iccube.olap.entity.result.tidy.serialize;

import rallemex.common.fs.CdVFileSystem;
import rallemex.common.fs.CdVFileSystemTmpReason;
import rallemex.common.fs.CdVFileSystemUtils;
import rallemex.iccube.directories.OlapDirectoriesResolved;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.jpountz.lz4.LZ4BlockInputStream;
import net.jpountz.lz4.LZ4BlockOutputStream;
import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Factory;
import net.jpountz.lz4.LZ4FastDecompressor;

import org.apache.commons.io.IOUtils;

public class OlapFileSerializedTidyResource implements IOlapSerializedTidyResource {
    private final OlapSerializedTidyResourceCompression compression;
    private final AtomicReference<File> resource;

    private OlapFileSerializedTidyResource(OlapSerializedTidyResourceCompression compression, File resource) {
        this.resource = new AtomicReference<>();

        this.compression = compression;
        this.resource.set(resource);
    }

    @Override
    public long length() {
        File file = this.resource.get();
        if (file != null) {
            // This is the on-disk size, so it counts compressed bytes, not the number of bytes
            // write will produce.
            return file.length();
        }
        return 0;
    }

    @Override
    public void release() {
        File file = this.resource.getAndSet(null);
        if (file != null) {
            CdVFileSystemUtils.deleteQuietly(file);
        }
    }

    @Override
    public void write(OutputStream out) throws IOException {
        // Reads the reference once, so a release racing with this call cannot null the file
        // between the check and the open.
        File file = this.resource.get();
        if (file == null) {
            throw new IOException("The resource has been released.");
        }
        // The decompressor wraps the buffered file stream, and try-with-resources closes the three
        // streams in reverse order.
        try (InputStream inF = new FileInputStream(file);
             InputStream inB = new BufferedInputStream(inF);
             InputStream in = OlapFileSerializedTidyResource.createInputStream(inB, this.compression)) {
            IOUtils.copy(in, out);
        }
    }

    /**
     * Must mirror createOutputStream for the same compression value, or the bytes will not decode:
     * LZ4 blocks are read back by an LZ4 block reader and gzip by a gzip reader.
     */
    static InputStream createInputStream(InputStream in, OlapSerializedTidyResourceCompression compression) throws IOException {
        InputStream stream;

        switch (compression) {
            case NONE:
                stream = in;
                break;
            case LZ4:
                LZ4FastDecompressor decompressor = LZ4Factory.fastestInstance().fastDecompressor();
                stream = new LZ4BlockInputStream(in, decompressor);
                break;
            case ZIP:
                stream = new GZIPInputStream(in);
                break;
            default:
                throw new RuntimeException("internal error : unexpected compression [" + compression + "]");
        }
        return stream;
    }

    static OlapFileSerializedTidyResource create(OlapRuntimeContext context, OlapSerializedTidyResourceCompression compression, OlapFileSerializedTidyResourceCB cb) throws IOException {
        OlapDirectoriesResolved directories = context.getDirectoriesResolved();
        CdVFileSystem vfs = directories.getVfs();
        // The file is created before writing begins, so any failure after this point must delete
        // it, as the catch below does.
        File file = vfs.createTmpFile(CdVFileSystemTmpReason.RESULT, directories.getTmpDirectory());

        try {
            try (OutputStream outF = new FileOutputStream(file);
                 OutputStream outB = new BufferedOutputStream(outF);
                 OutputStream out = OlapFileSerializedTidyResource.createOutputStream(outB, compression)) {

                cb.process(out);

                // Closing the try block finishes the compressor (the gzip trailer or the last LZ4
                // block); only after that is the file complete enough to wrap.
                out.flush();
            }
            return new OlapFileSerializedTidyResource(compression, file);
        } catch (Exception ex) {
            CdVFileSystemUtils.deleteQuietly(file);
            throw ex;
        }
    }

    static OutputStream createOutputStream(OutputStream out, OlapSerializedTidyResourceCompression compression) throws IOException{
        OutputStream stream;

        switch (compression) {
            case NONE:
                stream = out;
                break;
            case LZ4:
                // Data is compressed in independent blocks of 65536 bytes, so each block is
                // buffered before it is compressed and written.
                int blockSize = 64 * 1024;
                LZ4Compressor compressor = LZ4Factory.fastestInstance().fastCompressor();
                stream = new LZ4BlockOutputStream(out, blockSize, compressor);
                break;
            case ZIP:
                stream = new GZIPOutputStream(out);
                break;
            default:
                throw new RuntimeException("internal error : unexpected compression [" + compression + "]");
        }
        return stream;
    }
}
