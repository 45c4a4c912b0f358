/*
 * Display form of a schema backup, with an optional schema group. It exposes the raw timestamp for
 * sorting and a request-formatted server time, and computes validity from the initial load and
 * activities. Its activity list is the one M_BackupDetailUI sorts when listing recent activities.
 */
package rallemex.iccube.cluster.master.backup.info;

import rallemex.common.utils.CdTimeUtils;
import rallemex.iccube.cluster.shared.backup.S_BackupHelper;

import java.io.File;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class M_BackupInfoUI {
	private final String schema;
	private final String group;
	private final String timestamp;
	private final File factoryFile;
	private final boolean valid;
	private final List<M_BackupActivityInfoUI> activities;

	public M_BackupInfoUI(String schema, @Nullable String group, String timestamp, File factoryFile, boolean valid, List<M_BackupActivityInfoUI> activities) {
		this.schema = schema;
		this.group = group;
		this.timestamp = timestamp;
		this.factoryFile = factoryFile;
		this.valid = valid;
		this.activities = activities;
	}

	public String getSchema() {
		return this.schema;
	}

	@Nullable
	public String getSchemaGroup() {
		return this.group;
	}

	public String getTimestamp() {
		return this.timestamp;
	}

	/**
	 * Same string as getTimestamp; sorting relies on its string order.
	 */
	public String getTimestampSortable() {
		return this.timestamp;
	}

	public String getTimestampServerTimeSortableForUI() {
		return getTimestampServerTimeForUI(this.timestamp);
	}

	/**
	 * Formats the parsed timestamp for requests rather than plain server time, and returns "n/a"
	 * when parsing fails.
	 */
	public static String getTimestampServerTimeForUI(String timestamp) {
		try {
			Date ts = S_BackupHelper.getTimestampX(timestamp);
			return CdTimeUtils.formatServerTimeForRequest(ts);
		} catch (ParseException ex) {
			return "n/a";
		}
	}

	public File getFactoryFile() {
		return this.factoryFile;
	}

	public static String getValidAsStatus(boolean valid) {
		return valid ? "ok" : "error";
	}

	/**
	 * Status reflects only the initial-load flag, not failures among the activities.
	 */
	public String getStatus() {
		return M_BackupInfoUI.getValidAsStatus(this.valid);
	}

	public boolean isValid() {
		return isInitialLoadValid() && isActivitiesValid();
	}

	public boolean isInitialLoadValid() {
		return this.valid;
	}

	/**
	 * True when there are no activities; false as soon as one activity is invalid.
	 */
	public boolean isActivitiesValid() {
		for (M_BackupActivityInfoUI activity : this.activities) {
			if (!activity.isValid()) {
				return false;
			}
		}
		return true;
	}

	public boolean hasActivity() {
		return !this.activities.isEmpty();
	}

	/**
	 * The stored list itself is returned, so callers that sort it reorder this backup's
	 * activities.
	 */
	public List<M_BackupActivityInfoUI> getActivities() {
		return this.activities;
	}

	public int getActivityCount() {
		return this.activities.size();
	}

	/**
	 * The raw timestamp string is used as the text form of the backup.
	 */
	@Override
	public String toString() {
		return this.timestamp;
	}
}
