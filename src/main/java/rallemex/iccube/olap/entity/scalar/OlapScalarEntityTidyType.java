/*
 * Value categories a scalar reports for tidy-table export through toTidyTableValueType.
 */
package rallemex.iccube.olap.entity.scalar;

public enum OlapScalarEntityTidyType {
    UNKNOWN,
    NULL,
    CHARACTER,
    NUMERIC,
    LOGICAL,
    DATETIME,
    LIST,
    MIXED
}
