/*
 * Runs cleanup jobs one at a time on a single background thread named for the house keeper;
 * scheduling failures are logged with the job's error info instead of being thrown.
 */
package rallemex.iccube.housekeeper;

import rallemex.iccube.common.executor.OlapThreadFactory;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class M_DefaultHouseKeeper extends M_HouseKeeper {

	private final ExecutorService executor;

	public M_DefaultHouseKeeper() {
		super();
		executor = Executors.newSingleThreadExecutor(new OlapThreadFactory("house-keeper"));
	}

	public void shutdownNow() {
		OlapLoggers.GENERAL.info("[house-keeper] shutdown requested");
		// Running jobs are interrupted and queued ones are dropped; later submissions are rejected
		// with a RuntimeException, which cleanup catches and logs.
		this.executor.shutdownNow();
		OlapLoggers.GENERAL.info("[house-keeper] shutdown completed");
	}

	@Override
	public void cleanup(M_HouseKeeperJob job) {
		try {
			this.executor.submit(job);
		} catch (RuntimeException ex) {
			OlapLoggers.GENERAL.warn("[house-keeper] could not schedule the job [" + job.getInfoForError() + "]");
		}
	}

}
