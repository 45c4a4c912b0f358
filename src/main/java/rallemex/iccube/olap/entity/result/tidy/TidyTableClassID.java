/*
 * Enumerates identifiers for SQL, tidy, MDX and related table and data kinds.
 */
package rallemex.iccube.olap.entity.result.tidy;

public enum TidyTableClassID {
  SQL_TABLE,
  SQL_DATA,

  TIDY_TABLE,
  TIDY_DATA,

  MDX_TABLE,
  MDX_MEMBERS,
  MDX_CELLS,

  MDX_DRILLTHROUGH_TABLE,
  MDX_DRILLTHROUGH_DATA,

  MDX_INFO_TABLE,
  MDX_INFO_DATA;
}
