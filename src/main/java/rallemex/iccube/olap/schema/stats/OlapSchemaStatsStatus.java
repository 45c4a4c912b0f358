/*
 * Lifecycle state of a statistics snapshot: not yet built, current, or outdated after a later
 * load.
 */
package rallemex.iccube.olap.schema.stats;

public enum OlapSchemaStatsStatus {
    NOT_AVAILABLE,
    UP_TO_DATE,
    OBSOLETE;
}
