package rallemex.common.version;

/**
 * Version of the common module.
 */
public abstract class CdCommonVersion {

    private CdCommonVersion() {
    }

    /**
     * The version written into backups (e.g., in their validity marker).
     */
    public static String getForBackup() {
        // Gives "unspecified" when the code does not run from a versioned jar.
        return CdVersion.get(CdCommonVersion.class).asString();
    }
}
