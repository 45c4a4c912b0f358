/*
 * Outcomes a refresh can report for a table or column.
 */
package rallemex.iccube.builder.model.status;

public enum OlapBuilderRefreshStatusKind
{
    UNCHANGED,
    UPDATED,
    ADDED,
    DELETED,
    TABLE_MISSING
}
