package rallemex.iccube.common.executor;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates the daemon threads of a pool, named after the pool (e.g. "icCube-notification-1").
 */
public class OlapThreadFactory implements ThreadFactory {

	private final String name;

	private final AtomicInteger count = new AtomicInteger();

	public OlapThreadFactory(String name) {
		this.name = name;
	}

	@Override
	public Thread newThread(Runnable runnable) {
		final Thread thread = new Thread(runnable, "icCube-" + name + "-" + count.incrementAndGet());
		// Daemon threads do not keep the JVM running once the other threads end.
		thread.setDaemon(true);
		return thread;
	}
}
