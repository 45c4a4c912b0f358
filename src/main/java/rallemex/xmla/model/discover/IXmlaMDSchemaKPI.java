/*
 * Ties each getter of a KPI row bean to one MDSCHEMA_KPIS column, pos 0 to 16. Every column except
 * SCOPE and CUBE_SOURCE is a string with no type set.
 */
package rallemex.xmla.model.discover;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.xmla.model.annotation.XmlaAnDef;
import rallemex.xmla.model.annotation.XmlaAnDiscoverType;
import rallemex.xmla.model.annotation.XmlaAnRestriction;
import rallemex.xmla.model.types.XmlaCubeSource;
import rallemex.xmla.model.types.XmlaKPIScope;

/**
 * Declares the MDSCHEMA_KPIS rowset: one row per KPI, sorted down to KPI_NAME. The value, goal,
 * status, trend, weight and time member columns hold the unique names of the measures behind them.
 */
@XmlaAnDiscoverType(
		name = "MDSCHEMA_KPIS",
		guid = "2AE44109-ED3D-4842-B16F-B694D1CB0E3F",
		sortedBy = {"CATALOG_NAME", "SCHEMA_NAME", "CUBE_NAME", "MEASUREGROUP_NAME", "KPI_NAME"}
)
public interface IXmlaMDSchemaKPI extends IXmlaMDBaseSchema {

	// Restrictable, and next in the sort order after the catalog, schema and cube names, so the
	// rows of one measure group stay together before they are ordered by KPI_NAME.
	@XmlaAnDef(name = "MEASUREGROUP_NAME", pos = 0, restriction = XmlaAnRestriction.RESTRICTABLE)
	String getMeasureGroupName();

	@XmlaAnDef(name = "KPI_NAME", pos = 1, restriction = XmlaAnRestriction.RESTRICTABLE)
	String getKpiName();

	@XmlaAnDef(name = "KPI_CAPTION", pos = 2)
	String getKpiCaption();

	@XmlaAnDef(name = "KPI_DESCRIPTION", pos = 3)
	String getKpiDescription();

	@XmlaAnDef(name = "KPI_DISPLAY_FOLDER", pos = 4)
	String getKpiDisplayFolder();

	@XmlaAnDef(name = "KPI_VALUE", pos = 5)
	String getKpiValue();

	@XmlaAnDef(name = "KPI_GOAL", pos = 6)
	String getKpiGoal();

	@XmlaAnDef(name = "KPI_STATUS", pos = 7)
	String getKpiStatus();

	@XmlaAnDef(name = "KPI_TREND", pos = 8)
	String getKpiTrend();

	@XmlaAnDef(name = "KPI_STATUS_GRAPHIC", pos = 9)
	String getKpiStatusGraphic();

	@XmlaAnDef(name = "KPI_TREND_GRAPHIC", pos = 10)
	String getKpiTrendGraphic();

	@XmlaAnDef(name = "KPI_WEIGHT", pos = 11)
	String getKpiWeight();

	@XmlaAnDef(name = "KPI_CURRENT_TIME_MEMBER", pos = 12)
	String getKpiCurrentTimeMember();

	@XmlaAnDef(name = "KPI_PARENT_KPI_NAME", pos = 13)
	String getKpiParentKpiName();

	@XmlaAnDef(name = "ANNOTATIONS", pos = 14)
	String getAnnotations();

	// The enum is declared as a signed four-byte integer (DBTYPE_I4), unlike CUBE_SOURCE below,
	// which is an unsigned two-byte integer.
	@XmlaAnDef(name = "SCOPE", pos = 15, type = CdXmlaSchemaType.DBTYPE_I4)
	XmlaKPIScope getScope();

	// Restriction-only, as in the dimension and hierarchy rowsets.
	@XmlaAnDef(name = "CUBE_SOURCE", pos = 16, type = CdXmlaSchemaType.DBTYPE_UI2, restriction = XmlaAnRestriction.RESTRICTION_ONLY)
	XmlaCubeSource getCubeSource();
}
