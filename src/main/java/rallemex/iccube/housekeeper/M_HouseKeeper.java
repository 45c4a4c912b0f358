/*
 * Abstract contract: cleanup hands over a job and shutdownNow stops processing.
 */
package rallemex.iccube.housekeeper;

public abstract class M_HouseKeeper {

	protected M_HouseKeeper() {
		super();
	}

	public abstract void shutdownNow();

	public abstract void cleanup(M_HouseKeeperJob job);

}
