/*
 * Immutable name/value pair describing one aspect of a backup.
 */
package rallemex.iccube.cluster.master.backup.info;

public class M_BackupDetail {
	public final String name;
	public final String value;

	public M_BackupDetail(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
