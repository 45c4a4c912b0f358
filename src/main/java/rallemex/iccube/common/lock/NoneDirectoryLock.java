package rallemex.iccube.common.lock;

/**
 * A lock that locks nothing: the directory may be shared.
 */
public class NoneDirectoryLock extends DirectoryLock {

    public NoneDirectoryLock(String name) {
        super(name);
    }

    @Override
    public void acquire() {
    }

    @Override
    public void release() {
    }
}
