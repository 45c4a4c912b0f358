/*
 * Restore modes, full or initial load, with FULL as default.
 */
package rallemex.iccube.cluster.shared.backup;

public enum S_RestoreMode {
    FULL, INITIAL_LOAD;

    public static S_RestoreMode defaultMode() {
        return FULL;
    }
}
