/*
 * Member types a column can report, date or time, named in lowercase.
 */
package rallemex.iccube.olap.entity.result.tidy.debug;

public enum OlapResMdxTidyMaterializedTableMemberType {
    date,
    time
    ;
}
