/*
 * Serializer for a result already held as a byte array, which write copies out unchanged.
 */
package rallemex.iccube.olap.eval.cache.result.store;

import java.io.IOException;
import java.io.OutputStream;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;

public class OlapResultSimpleStoreSerializer extends OlapResultStoreSerializer {
    private final byte[] value;

    public OlapResultSimpleStoreSerializer(@Nullable LocalDate today, byte[] value) {
        super(today);
        this.value = value;
    }

    /**
     * Returning true sends these bytes through the store's LZ4 path, where they may be compressed
     * within the store's size limit.
     */
    @Override public boolean isLZ4() { return true; }

    @Override public void write(OutputStream out) throws IOException { out.write(value); }
}
