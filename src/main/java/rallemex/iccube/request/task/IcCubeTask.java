/*
 * Base class for tasks that run an IcCubeRequest under a task uid and an optional schema lock.
 * Request details such as the client UUID and start date are read through the request. The lock
 * queries delegate to IcCubeSchemaAccessLock and answer false or null when the task holds no lock.
 * Subclasses may override the life-cycle phase, which defaults to null.
 */
package rallemex.iccube.request.task;

import rallemex.iccube.olap.component.command.builtin.OlapSchemaLifeCycleStatusPhase;
import rallemex.iccube.request.request.IcCubeRequest;

import java.util.Date;

import org.jetbrains.annotations.Nullable;

public abstract class IcCubeTask<REQUEST extends IcCubeRequest> {

    protected final String uid;
    protected final REQUEST request;
    private final @Nullable IcCubeSchemaAccessLock lock;

    protected IcCubeTask(REQUEST request, String uid, @Nullable IcCubeSchemaAccessLock lock) {
        this.uid = uid;
        this.request = request;
        this.lock = lock;
    }

    public String getTaskUid() {
        return uid;
    }

    public String getRequestClientUUID() {
        return request.getClientUUID();
    }

    public Date getRequestStartDate() {
        return request.getStartDate();
    }

    public REQUEST getRequest() {
        return request;
    }

    public @Nullable OlapSchemaLifeCycleStatusPhase getSchemaLifeCycleStatusPhase() {
        return null;
    }

    /**
     * Returns "none" for a task without a lock, otherwise the lock's own text such as
     * "READ:sales".
     */
    public String getLockInfo() {
        if (lock == null) {
            return "none";
        }
        String info = lock.getLockInfo();
        return info;
    }

    public @Nullable IcCubeSchemaAccessLock getLock() {
        return lock;
    }

    /**
     * These accessors are final and null-safe: with no lock each flag is false and the schema is
     * null.
     */
    public final boolean isAllSchema() {
        return lock != null && lock.isAllSchema();
    }

    public final @Nullable String getSchema() {
        return lock != null ? lock.getSchema() : null;
    }

    public final boolean isSchemaWriteAccess() {
        return lock != null && lock.isWrite();
    }

    public final boolean isSchemaReadAccess() {
        return lock != null && lock.isRead();
    }

    public final boolean isSchemaNoneAccess() {
        return lock != null && lock.isNone();
    }

}
