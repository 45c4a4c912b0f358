/*
 * Runnable cleanup task that also supplies text for logging when it cannot be scheduled.
 */
package rallemex.iccube.housekeeper;

public interface M_HouseKeeperJob extends Runnable {

	public String getInfoForError();

}
