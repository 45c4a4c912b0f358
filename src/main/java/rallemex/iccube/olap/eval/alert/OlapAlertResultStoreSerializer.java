/*
 * Stores an alert outcome as a single uncompressed byte. The date is passed on to the base
 * serializer.
 */
package rallemex.iccube.olap.eval.alert;

import rallemex.iccube.olap.eval.cache.result.store.OlapResultStoreSerializer;

import java.io.IOException;
import java.io.OutputStream;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;

public class OlapAlertResultStoreSerializer extends OlapResultStoreSerializer
{
    private final boolean alerted;

    public OlapAlertResultStoreSerializer(@Nullable LocalDate today, boolean alerted)
    {
        super(today);
        this.alerted = alerted;
    }

    @Override
    public boolean isLZ4()
    {
        return false;
    }

    @Override
    public void write(OutputStream out) throws IOException
    {
        // OutputStream.write(int) writes the low byte, so the stream receives exactly 1 when
        // alerted and 0 otherwise.
        out.write(alerted ? 1 : 0);
    }
}
