/*
 * Lists the outcomes of schema loads, incremental loads and partition loads or unloads, and its
 * predicates say which follow-up processing each outcome allows. PARTITIONS_LOAD_FAILED is neither
 * an error nor loaded under these predicates.
 */
package rallemex.iccube.olap.component.command.builtin;

public enum OlapSchemaLoadStatus {
    NOP,
    UNLOADED,
    LOADED,
    DUPLICATED_LOADING_CANCELLED,
    WAITING_LOADING_CANCELLED,
    LOAD_ERROR,

    INCREMENTAL_LOADED,
    INCREMENTAL_LOAD_DEACTIVATED,
    INCREMENTAL_LOAD_ERROR,

    PARTITIONS_UNLOADED,
    PARTITIONS_LOADED,
    PARTITIONS_LOAD_FAILED,
    PARTITIONS_LOAD_ERROR;

    public boolean canStartSchemaStatsProcessing() {
        return this == LOADED;
    }

    public boolean canStartMembersPostProcessing() {
        return this == LOADED || this == INCREMENTAL_LOADED;
    }

    public boolean canStartNonEmptyCacheProcessing() {
        // PARTITIONS_UNLOADED qualifies here even though isLoaded is false for it, so a successful
        // partition unload still lets non-empty cache processing start.
        return this == LOADED || this == INCREMENTAL_LOADED || this == PARTITIONS_LOADED || this == PARTITIONS_UNLOADED;
    }

    public boolean canStartMdxResultCacheProcessing() {
        return this == INCREMENTAL_LOADED;
    }

    public boolean isRestoreActivitySuccess() {
        return this == PARTITIONS_UNLOADED || this == PARTITIONS_LOADED || this == INCREMENTAL_LOADED;
    }

    public boolean isError() {
        return this == LOAD_ERROR || this == INCREMENTAL_LOAD_ERROR || this == PARTITIONS_LOAD_ERROR;
    }

    public boolean isLoaded() {
        return this == LOADED || this == INCREMENTAL_LOADED || this == PARTITIONS_LOADED;
    }
}
