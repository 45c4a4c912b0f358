/*
 * Wraps a backup's display info with its size and optional error text, and renders its activity
 * history as text.
 */
package rallemex.iccube.cluster.master.backup.info;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class M_BackupDetailUI {
	private final M_BackupInfoUI backup;
	private final long size;
	@Nullable
	private final String errors;

	public M_BackupDetailUI(M_BackupInfoUI backup, long size, @Nullable String errors) {
		this.backup = backup;
		this.size = size;
		this.errors = errors;
	}

	public M_BackupInfoUI getBackup() {
		return this.backup;
	}

	public File getFactoryFile() {
		return this.backup.getFactoryFile();
	}

	public long getSize() {
		return this.size;
	}

	@Nullable
	public String getErrors() {
		return this.errors;
	}

	@Nullable
	public String getLastActivities(int count) {
		// The backup's own activity list is sorted in place, newest first by timestamp string, and
		// at most 25 lines are produced in the form "kind : timestamp". Failed activities are
		// tagged with "[ error ]". Null is returned when there are no activities.
		List<M_BackupActivityInfoUI> activities = this.backup.getActivities();
		if (!activities.isEmpty()) {
			activities.sort((o1, o2) -> -o1.getTimestampSortable().compareTo(o2.getTimestampSortable()));
			StringBuilder sb = new StringBuilder();
			for (int ii =0; ii < activities.size() && ii < 25; ii++) {
				M_BackupActivityInfoUI activity = activities.get(ii);
				String value = activity.getKind() + " : " + activity.getTimestampSortable();
				if (!activity.isValid()) {
					value += "  [ error ]";
				}
				sb.append(value).append("\n");
			}
			return sb.toString();
		}
		return null;
	}
}
