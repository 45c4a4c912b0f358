/*
 * Identifiers used to key and name data view type groups.
 */
package rallemex.iccube.builder.ux.meta.dataview;

public enum UxBuilderDataViewTypeGroupId
{
	dvTypeGroupClassic,
	dvTypeGroupSourceCode,
	dvTypeGroupOthers
}
