/*
 * Summary of one schema backup: its timestamp, factory file, initial-load validity and activity
 * records. Timestamps are parsed by S_BackupHelper and shown in server time. Overall validity
 * requires both the initial load and every activity to be valid.
 */
package rallemex.iccube.cluster.master.backup.info;

import rallemex.common.utils.CdTimeUtils;
import rallemex.iccube.cluster.shared.backup.S_BackupHelper;

import java.io.File;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

public class M_BackupInfo {
	private final String schema;
	private final String timestamp;
	private final File factoryFile;
	private final boolean valid;
	private final List<M_BackupActivityInfo> activities;

	public M_BackupInfo(String schema, String timestamp, File factoryFile, boolean valid, List<M_BackupActivityInfo> activities) {
		this.schema = schema;
		this.timestamp = timestamp;
		this.factoryFile = factoryFile;
		this.valid = valid;
		this.activities = activities;
	}

	public String getSchema() {
		return this.schema;
	}

	public String getTimestamp() {
		return this.timestamp;
	}

	public String getTimestampServerTime() {
		return getTimestampServerTime(this.timestamp);
	}

	/**
	 * An unparseable timestamp yields "n/a" instead of an exception.
	 */
	public static String getTimestampServerTime(String timestamp) {
		try {
			Date ts = S_BackupHelper.getTimestampX(timestamp);
			return CdTimeUtils.formatServerTime(ts);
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
	 * Status reflects only the initial-load flag; failed activities do not change it, whereas
	 * isValid does take them into account.
	 */
	public String getStatus() {
		return M_BackupInfo.getValidAsStatus(this.valid);
	}

	public boolean isValid() {
		return isInitialLoadValid() && isActivitiesValid();
	}

	public boolean isInitialLoadValid() {
		return this.valid;
	}

	/**
	 * An empty activity list counts as valid.
	 */
	public boolean isActivitiesValid() {
		for (M_BackupActivityInfo activity : this.activities) {
			if (!activity.isValid()) {
				return false;
			}
		}
		return true;
	}

	public boolean hasActivity() {
		return !this.activities.isEmpty();
	}

	public List<M_BackupActivityInfo> getActivities() {
		return this.activities;
	}
}
