/*
 * Immutable record of one backup activity for display, with the same fields as the non-UI activity
 * record.
 */
package rallemex.iccube.cluster.master.backup.info;

public class M_BackupActivityInfoUI {
	private final String timestamp;
	private final String kind;
	private final boolean valid;

	public M_BackupActivityInfoUI(boolean valid, String kind, String timestamp) {
		this.valid = valid;
		this.kind = kind;
		this.timestamp = timestamp;
	}

	/**
	 * The timestamp is returned unchanged, so sorting by it compares the raw strings.
	 */
	public String getTimestampSortable() {
		return this.timestamp;
	}

	public String getKind() {
		return this.kind;
	}

	public String getStatus() {
		return M_BackupInfo.getValidAsStatus(this.valid);
	}

	public boolean isValid() {
		return this.valid;
	}
}
