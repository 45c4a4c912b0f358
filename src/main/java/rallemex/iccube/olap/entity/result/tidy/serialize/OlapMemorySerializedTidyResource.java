/*
 * Holds serialized output in a growable byte array instead of a file, using the same compression
 * helpers as the file-based resource for both writing and reading. length reports the stored,
 * possibly compressed, byte count. release drops the reference, after which length is 0 and write
 * throws.
 */
package rallemex.iccube.olap.entity.result.tidy.serialize;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.IOUtils;

public class OlapMemorySerializedTidyResource implements IOlapSerializedTidyResource {
    private final OlapSerializedTidyResourceCompression compression;
    private final AtomicReference<MemoryBuffer> resource;

    private OlapMemorySerializedTidyResource(OlapSerializedTidyResourceCompression compression, MemoryBuffer resource) {
        this.resource = new AtomicReference<>();

        this.compression = compression;
        this.resource.set(resource);
    }

    @Override
    public long length() {
        MemoryBuffer buffer = this.resource.get();
        if (buffer != null) {
            return buffer.size();
        }
        return 0;
    }

    @Override
    public void release() {
        this.resource.set(null);
    }

    @Override
    public void write(OutputStream out) throws IOException {
        MemoryBuffer buffer = this.resource.get();
        if (buffer == null) {
            throw new IOException("The resource has been released.");
        }
        // Reads the internal array in place, bounded by count, because the array is usually larger
        // than the written content.
        try (InputStream inF = new ByteArrayInputStream(buffer.getBuffer(), 0, buffer.getCount());
             InputStream inB = new BufferedInputStream(inF);
             InputStream in = OlapFileSerializedTidyResource.createInputStream(inB, this.compression)) {
            IOUtils.copy(in, out);
        }
    }

    static OlapMemorySerializedTidyResource create(OlapSerializedTidyResourceCompression compression, OlapFileSerializedTidyResourceCB cb) throws IOException {
        try (MemoryBuffer outA = new MemoryBuffer();
             OutputStream outB = new BufferedOutputStream(outA);
             OutputStream out = OlapFileSerializedTidyResource.createOutputStream(outB, compression)) {
            cb.process(out);

            out.flush();
            // The explicit close pushes the compressor's final bytes into the buffer before it is
            // wrapped. The later automatic close then only closes streams that are already closed.
            out.close();

            return new OlapMemorySerializedTidyResource(compression, outA);
        }
    }

    /**
     * Exposes the protected array and count so reads avoid the copy that toByteArray makes.
     */
    static class MemoryBuffer extends ByteArrayOutputStream {
        byte[] getBuffer() {
            return this.buf;
        }

        int getCount() {
            return this.count;
        }
    }
}
