/*
 * Callback that writes serialized content into the stream a resource supplies.
 */
package rallemex.iccube.olap.entity.result.tidy.serialize;

import java.io.IOException;
import java.io.OutputStream;

@FunctionalInterface
public interface OlapFileSerializedTidyResourceCB {
    void process(OutputStream out) throws IOException;
}
