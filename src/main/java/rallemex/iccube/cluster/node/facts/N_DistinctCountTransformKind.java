/*
 * Width of a rewritten distinct-count column, each width with a fixed integer code. valueOf(int)
 * maps 0, 1 and 2 back to SHORT, INTEGER and LONG and throws IllegalArgumentException for any
 * other code.
 */
package rallemex.iccube.cluster.node.facts;

public enum N_DistinctCountTransformKind {
    SHORT(0),
    INTEGER(1),
    LONG(2);

    private final int backupUUID;

    N_DistinctCountTransformKind(int backupUUID) {
        this.backupUUID = backupUUID;
    }

    public int getBackupUUID() {
        return backupUUID;
    }

    public static N_DistinctCountTransformKind valueOf(int backupUUID) {
        switch (backupUUID) {
            case 0:
                return SHORT;
            case 1:
                return INTEGER;
            case 2:
                return LONG;
            default:
                throw new IllegalArgumentException("No enum constant N_DistinctCountTransformKind (backup UUID:" + backupUUID + ")");
        }
    }
}
