package rallemex.iccube.cluster.shared.backup;

/**
 * Kind of load or unload a backup run performs.
 */
public enum S_BackupMode {
    FULL_LOAD,
    UNLOAD_PARTITIONS, //unload given partitions
    LOAD_PARTITIONS, //load given partitions
    LOAD_MEASURE_GROUPS,
    INCR_LOAD, //incremental load
}
