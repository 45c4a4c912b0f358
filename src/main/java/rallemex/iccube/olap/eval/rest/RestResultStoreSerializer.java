/*
 * Result-store serializer that writes an already built JSON byte array to the output stream as is.
 * It returns the stored info and always reports the LZ4 flag as true.
 */
package rallemex.iccube.olap.eval.rest;

import rallemex.iccube.olap.eval.cache.result.store.OlapResultStoreInformation;
import rallemex.iccube.olap.eval.cache.result.store.OlapResultStoreSerializer;

import java.io.IOException;
import java.io.OutputStream;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;

public class RestResultStoreSerializer extends OlapResultStoreSerializer {

    private final @Nullable OlapResultStoreInformation info;
    /**
     * Written whole by write. The array is kept by reference, not copied, so later changes to it
     * would show in the output.
     */
    private final byte[] json;

    public RestResultStoreSerializer(@Nullable OlapResultStoreInformation info, @Nullable LocalDate today, byte[] json) {
        super(today);
        this.info = info;
        this.json = json;
    }

    @Override
    public @Nullable OlapResultStoreInformation getInfo() {
        return info;
    }

    @Override
    public boolean isLZ4() {
        return true;
    }

    @Override
    public void write(OutputStream out) throws IOException {
        out.write(json);
    }

}
