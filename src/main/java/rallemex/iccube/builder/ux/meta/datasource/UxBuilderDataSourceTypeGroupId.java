/*
 * Identifies the five groups that data source types are sorted into; UxBuilderDataSourceTypeGroup
 * prints the constant name as its text.
 */
package rallemex.iccube.builder.ux.meta.datasource;

public enum UxBuilderDataSourceTypeGroupId {
  dsTypeGroupSql,
  dsTypeGroupNoSql,
  dsTypeGroupFiles,
  dsTypeGroupGoogle,
  dsTypeGroupOthers
}
