/*
 * House keeper that ignores every job and every shutdown request, so no cleanup runs.
 */
package rallemex.iccube.housekeeper;

public class M_NoHouseKeeper extends M_HouseKeeper {

	public void shutdownNow() {
	}

	public void cleanup(M_HouseKeeperJob job) {
	}

}
