/*
 * Immutable record of one backup activity: its kind, its timestamp string and whether it
 * succeeded.
 */
package rallemex.iccube.cluster.master.backup.info;

public class M_BackupActivityInfo {
	private final String timestamp;
	private final String kind;
	private final boolean valid;

	public M_BackupActivityInfo(boolean valid, String kind, String timestamp) {
		this.valid = valid;
		this.kind = kind;
		this.timestamp = timestamp;
	}

	public String getTimestamp() {
		return this.timestamp;
	}

	public String getKind() {
		return this.kind;
	}

	/**
	 * Maps the flag to "ok" or "error" through M_BackupInfo.
	 */
	public String getStatus() {
		return M_BackupInfo.getValidAsStatus(this.valid);
	}

	public boolean isValid() {
		return this.valid;
	}
}
