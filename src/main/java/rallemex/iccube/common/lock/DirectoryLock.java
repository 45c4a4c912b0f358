package rallemex.iccube.common.lock;

/**
 * A lock on a directory shared by several servers (or processes); the name tells its use in
 * messages (e.g. "backup").
 */
public abstract class DirectoryLock {

    private final String name;

    protected DirectoryLock(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Throws when the lock cannot be taken, e.g. another process already holds it.
     */
    public abstract void acquire() throws DirectoryLockException;

    public abstract void release() throws DirectoryLockException;
}
