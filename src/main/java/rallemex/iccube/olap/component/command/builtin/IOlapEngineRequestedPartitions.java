/*
 * Gives the requested partition keys of a table by name, or null when that table has none
 * requested.
 */
package rallemex.iccube.olap.component.command.builtin;

import rallemex.iccube.builder.datasource.common.OlapBuilderTableRequestedPartitionKeys;

import org.jetbrains.annotations.Nullable;

public interface IOlapEngineRequestedPartitions {
    @Nullable
    OlapBuilderTableRequestedPartitionKeys getPartitions(String table);
}
