/*
 * Contract for stored serialized output that reports its size, copies itself to a stream and can
 * be released.
 */
package rallemex.iccube.olap.entity.result.tidy.serialize;

import java.io.IOException;
import java.io.OutputStream;

public interface IOlapSerializedTidyResource {
    long length();
    void release();
    void write(OutputStream out) throws IOException;
}
