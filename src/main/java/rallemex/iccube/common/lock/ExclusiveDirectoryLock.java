/*
 * Takes an operating-system file lock on "<name>.lock" and keeps its channel open until release.
 * Acquire and release are synchronized on the instance, which holds at most one lock at a time. On
 * any failure of acquire, the channel is closed and the instance is left unlocked.
 */
package rallemex.iccube.common.lock;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.StandardOpenOption;

import org.jetbrains.annotations.Nullable;

/**
 * A lock held by a single process at a time: a file system lock on the file "&lt;name&gt;.lock"
 * of the directory.
 */
public class ExclusiveDirectoryLock extends DirectoryLock {

    private final File lockFile;

    /**
     * Kept open for as long as the lock is held, since closing a FileChannel releases the locks
     * taken through it.
     */
    @Nullable
    private FileChannel channel;

    @Nullable
    private FileLock lock;

    public ExclusiveDirectoryLock(String name, File directory) {
        super(name);
        this.lockFile = new File(directory, name + ".lock");
    }

    @Override
    public synchronized void acquire() throws DirectoryLockException {
        // A second acquire on the same instance fails instead of being counted.
        if (lock != null) {
            throw new DirectoryLockException("[" + getName() + "] lock already acquired [" + lockFile.getAbsolutePath() + "]", null);
        }
        FileChannel fileChannel = null;
        try {
            final File directory = lockFile.getParentFile();
            // The directory is created when missing, so a fresh installation can be locked.
            if (directory != null && !directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("could not create the directory [" + directory.getAbsolutePath() + "]");
            }
            fileChannel = FileChannel.open(lockFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            final FileLock fileLock = fileChannel.tryLock();
            // tryLock returns null without waiting when another process holds the file.
            if (fileLock == null) {
                throw new DirectoryLockException("[" + getName() + "] directory locked by another process [" + lockFile.getAbsolutePath() + "]", null);
            }
            channel = fileChannel;
            lock = fileLock;
        } catch (IOException | OverlappingFileLockException ex) {
            closeQuietly(fileChannel);
            throw new DirectoryLockException("[" + getName() + "] could not lock the directory [" + lockFile.getAbsolutePath() + "]", ex);
        } catch (DirectoryLockException ex) {
            closeQuietly(fileChannel);
            throw ex;
        }
    }

    @Override
    public synchronized void release() throws DirectoryLockException {
        if (lock == null) {
            return;
        }
        try {
            lock.release();
        } catch (IOException ex) {
            throw new DirectoryLockException("[" + getName() + "] could not unlock the directory [" + lockFile.getAbsolutePath() + "]", ex);
        } finally {
            closeQuietly(channel);
            lock = null;
            channel = null;
        }
    }

    private static void closeQuietly(@Nullable FileChannel fileChannel) {
        if (fileChannel != null) {
            try {
                fileChannel.close();
            } catch (IOException ignored) {
                // nothing more can be done
            }
        }
    }
}
