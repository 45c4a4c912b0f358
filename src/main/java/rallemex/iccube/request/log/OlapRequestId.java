/*
 * Identifies one request for logging. A process-wide counter gives each id a unique, increasing
 * number, which is paired with a request type and a client UUID. An id can also be passed through
 * a thread-local slot. setThreadRequestId stores the id and getThreadRequestId takes it out once,
 * so each set must come before exactly one get on the same thread.
 */
package rallemex.iccube.request.log;

import rallemex.common.utils.CdStringUtils;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.Nullable;

public class OlapRequestId {

    /**
     * Starts at 1; getAndIncrement keeps the numbers unique across threads.
     */
    private static final AtomicLong uid = new AtomicLong(1);

    public static OlapRequestId next(OlapRequestType requestType) {
        long value = uid.getAndIncrement();
        return new OlapRequestId(requestType, value);
    }

    public static OlapRequestId next(OlapRequestType requestType, String clientUUID) {
        long value = uid.getAndIncrement();
        return new OlapRequestId(requestType, value, clientUUID);
    }

    private static ThreadLocal<OlapRequestId> __threadRequestId = new ThreadLocal<>();

    public static void setThreadRequestId(OlapRequestId id) {
        __threadRequestId.set(id);
    }

    public static OlapRequestId getThreadRequestId(@Nullable String clientUUID) {
        OlapRequestId id = __threadRequestId.get();
        if (id == null) {
            throw new RuntimeException("internal error: inconsistent request ID setup");
        }

        // Once cleared, a second get with no new set throws.
        __threadRequestId.set(null);

        if (CdStringUtils.isNotNullAndNotBlank(clientUUID)) {
            // A non-blank client UUID replaces the stored one. A null or blank value keeps the
            // generated or given UUID.
            id.clientUUID = clientUUID;
        }

        return id;
    }

    private final OlapRequestType requestType;
    private final long requestId;
    private String clientUUID;

    private OlapRequestId(OlapRequestType requestType, long requestId) {
        // Without a client UUID, a random one is generated.
        this(requestType, requestId, UUID.randomUUID().toString());
    }

    private OlapRequestId(OlapRequestType requestType, long requestId, String clientUUID) {
        this.requestType = requestType;
        this.requestId = requestId;
        this.clientUUID = clientUUID;
    }

    public OlapRequestType getRequestType() {
        return requestType;
    }

    public String getRequestTypeName() {
        return requestType.name();
    }

    public long getId() {
        return requestId;
    }

    public String getClientUUID() {
        return clientUUID;
    }

    @Override
    public String toString() {
        // Only the numeric counter value appears when the id is printed.
        return "" + requestId;
    }

}
