/*
 * Deletes registered files and directories in the background, in rounds separated by a fixed
 * delay. register puts each existing file or directory at the tail of one of two queues. A
 * self-resubmitting Task runs on a single-thread executor: each round takes a batch from the head
 * of each queue, deletes it outside the lock, and puts failures back at the head. shutdownNow
 * stops the loop, because a Task submits its successor only while the executor is not shut down.
 */
package rallemex.iccube.cleaner;

import rallemex.common.fs.CdVFileSystemUtils;
import rallemex.iccube.configuration.component.OlapEngineComponentConfiguration;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OlapWindowsFileCleaner implements OlapFileCleaner {
	private final ExecutorService executor;
	private final LinkedList<File> files = new LinkedList<>();
	private final LinkedList<File> directories = new LinkedList<>();

	private OlapWindowsFileCleaner(int cleanerDelay, int cleanerFileCount) {
		this.executor = Executors.newSingleThreadExecutor();
		this.executor.submit(new Task(cleanerDelay, cleanerFileCount));
		OlapLoggers.CLEANER.debug("Windows cleaner : started [delay:" + cleanerDelay + "s][fileCount:" + (cleanerFileCount == -1 ? "no limit" : cleanerFileCount) + "]");
	}

	/**
	 * When the cleaner is disabled in the properties, the shared no-op cleaner is returned, so
	 * callers can always call register and shutdownNow.
	 */
	public static OlapFileCleaner create(OlapEngineComponentConfiguration configuration) {
		OlapProperties properties = configuration.getProperties();
		if (!properties.isCleanerActive()) {
			return OlapNopFileCleaner.INSTANCE;
		}
		return new OlapWindowsFileCleaner(properties.getCleanerDelay(), properties.getCleanerFileCount());
	}

	@Override
	public void shutdownNow() {
		OlapLoggers.CLEANER.debug("Windows cleaner : shutdown requested");
		this.executor.shutdownNow();
	}

	@Override
	public void register(File file) {
		// Null or missing paths are dropped; an existing path that is neither a regular file nor a
		// directory also matches neither branch below and is ignored.
		if (file == null || !file.exists()) {
			return;
		}
		if (file.isFile()) {
			synchronized (this.files) {
				this.files.addLast(file);
			}
		}
		if (file.isDirectory()) {
			synchronized (this.directories) {
				this.directories.addLast(file);
			}
		}
	}

	private void deleteFilesAndDirectories(int cleanerFileCount) {
		boolean ok = false;
		// Each queue is checked under its own lock; when both are empty the round only logs and
		// returns.
		synchronized (this.files) {
			if (!this.files.isEmpty()) {
				ok = true;
			}
		}
		synchronized (this.directories) {
			if (!this.directories.isEmpty()) {
				ok = true;
			}
		}
		if (!ok) {
			OlapLoggers.CLEANER.debug("Windows cleaner : nop ------------------------------------------------------------------------------------------------------");
			return;
		}
		// Within a round, files are processed before directories.
		deleteFilesOrDirectories("file", cleanerFileCount, this.files);
		deleteFilesOrDirectories("directory", cleanerFileCount, this.directories);
	}

	/**
	 * A count of -1 takes the whole queue; otherwise at most cleanerFileCount entries are taken,
	 * e.g. 10 queued with a count of 3 polls 3 and leaves 7.
	 */
	private static void deleteFilesOrDirectories(String type, int cleanerFileCount, LinkedList<File> files) {
		int total;
		List<File> toDelete = new ArrayList<>();
		synchronized (files) {
			total = files.size();
			int count = cleanerFileCount == -1 ? files.size() : cleanerFileCount;
			for (int ii = 0; !files.isEmpty() && ii < count; ii++) {
				File file = files.pollFirst();
				if (file != null) {
					toDelete.add(file);
				}
			}
		}
		OlapLoggers.CLEANER.debug("Windows cleaner : (" + total + ") deleting " + toDelete.size() + " " + type + "(s) ...");
		int deletedCount = 0;
		List<File> notDeleted = new ArrayList<>();
		// Deletion runs after the lock is released, so register is not blocked by slow disk
		// operations.
		for (File file : toDelete) {
			if (!CdVFileSystemUtils.deleteQuietly(file)) {
				notDeleted.add(file);
			} else {
				deletedCount ++;
			}
		}
		OlapLoggers.CLEANER.debug("Windows cleaner : deleted : " + deletedCount);
		// Failed entries return to the head of the queue, so they are retried first in the next
		// round instead of waiting behind newer registrations.
		synchronized (files) {
			for (File file : notDeleted) {
				if (file != null) {
					files.addFirst(file);
				}
			}
		}
	}

	class Task implements Runnable {
		private final int cleanerDelay;
		private final int cleanerFileCount;

		public Task(int cleanerDelay, int cleanerFileCount) {
			this.cleanerDelay = cleanerDelay;
			this.cleanerFileCount = cleanerFileCount;
		}

		@Override
		public void run() {
			try {
				deleteFilesAndDirectories(this.cleanerFileCount);
			} catch (RuntimeException ignored) {
				OlapLoggers.CLEANER.warn("Windows cleaner : unexpected error while deleting files", ignored);
			}
			try {
				// The delay is in seconds. shutdownNow interrupts this sleep; the interruption is
				// swallowed and the shutdown check below then ends the loop.
				Thread.sleep(this.cleanerDelay * 1000);
			} catch (InterruptedException ignored) {
			}
			if (!executor.isShutdown()) {
				executor.submit(new Task(this.cleanerDelay, this.cleanerFileCount));
			}
		}
	}
}
