package rallemex.iccube.olap.eval.cache.result.lz4;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes every byte on to the wrapped stream and counts them, giving the size of the result before
 * compression.
 */
public class OlapLZ4SizeCalculatorOutputStream extends FilterOutputStream {
    private int size;

    public OlapLZ4SizeCalculatorOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(int b) throws IOException {
        // The byte is counted only after the wrapped stream accepted it, so a failed write is not
        // counted.
        out.write(b);
        size++;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        // A 100-byte block counts 100 even if the wrapped stream compresses it to fewer bytes.
        size += len;
    }

    public int getSize() {
        return size;
    }
}
