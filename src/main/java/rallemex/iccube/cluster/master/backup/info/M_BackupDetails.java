/*
 * Holds a schema's backup directory together with its list of name/value backup details.
 */
package rallemex.iccube.cluster.master.backup.info;

import java.io.File;
import java.util.List;

public class M_BackupDetails {
	private final File schemaBackupDir;
	private final List<M_BackupDetail> details;

	public M_BackupDetails(File schemaBackupDir, List<M_BackupDetail> details) {
		this.schemaBackupDir = schemaBackupDir;
		this.details = details;
	}

	public File getSchemaBackupDir() {
		return this.schemaBackupDir;
	}

	public List<M_BackupDetail> getDetails() {
		return this.details;
	}
}
