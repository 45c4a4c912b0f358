/*
 * Abstract writer of a stored result to a stream. Subclasses pick the encoding, report whether it
 * is LZ4, and may override getInfo() to attach context.
 */
package rallemex.iccube.olap.eval.cache.result.store;

import java.io.IOException;
import java.io.OutputStream;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;

public abstract class OlapResultStoreSerializer
{
    @Nullable
    private final LocalDate today;

    public OlapResultStoreSerializer(@Nullable LocalDate today)
    {
        this.today = today;
    }

    @Nullable
    public LocalDate getToday()
    {
        return today;
    }

    @Nullable
    public OlapResultStoreInformation getInfo()
    {
        return null;
    }

    /**
     * Reads getInfo(), which returns null here, so the result is null unless a subclass overrides
     * getInfo(); otherwise it is the request id in decimal.
     */
    @Nullable
    public String getRequestId()
    {
        OlapResultStoreInformation info = getInfo();
        if (info != null) {
            return String.valueOf(info.requestId);
        }
        return null;
    }

    public abstract boolean isLZ4();

    public abstract void write(OutputStream out) throws IOException;
}
