/*
 * Declares the MDSCHEMA_ACTIONS rowset by extending IXmlaMDBaseSchema, so its ten own columns at
 * positions 0 to 9 sit after the inherited catalog, schema and cube columns at -3 to -1. Its
 * XmlaAnDiscoverType sorts first by the three inherited names, then by ACTION_NAME.
 */
package rallemex.xmla.model.discover;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.xmla.model.annotation.XmlaAnDef;
import rallemex.xmla.model.annotation.XmlaAnDiscoverType;
import rallemex.xmla.model.annotation.XmlaAnRestriction;
import rallemex.xmla.model.types.XmlaActionInvocation;
import rallemex.xmla.model.types.XmlaActionType;
import rallemex.xmla.model.types.XmlaCoordinateType;
import rallemex.xmla.model.types.XmlaCubeSource;

@XmlaAnDiscoverType(
		name = "MDSCHEMA_ACTIONS",
		guid = "A07CCD08-8148-11D0-87BB-00C04FC33942",
		sortedBy = {"CATALOG_NAME", "SCHEMA_NAME", "CUBE_NAME", "ACTION_NAME"}
)
public interface IXmlaMDSchemaAction extends IXmlaMDBaseSchema {

	@XmlaAnDef(name = "ACTION_NAME", pos = 0, restriction = XmlaAnRestriction.RESTRICTABLE)
	String getActionName();

	// ACTION_TYPE, COORDINATE_TYPE and INVOCATION are declared DBTYPE_I4 but return model types
	// from model.types, and all three are restrictable.
	@XmlaAnDef(name = "ACTION_TYPE", pos = 1, type = CdXmlaSchemaType.DBTYPE_I4, restriction = XmlaAnRestriction.RESTRICTABLE)
	XmlaActionType getActionType();

	@XmlaAnDef(name = "COORDINATE", pos = 2, restriction = XmlaAnRestriction.RESTRICTABLE)
	String getCoordinate();

	@XmlaAnDef(name = "COORDINATE_TYPE", pos = 3, type = CdXmlaSchemaType.DBTYPE_I4, restriction = XmlaAnRestriction.RESTRICTABLE)
	XmlaCoordinateType getCoordinateType();

	@XmlaAnDef(name = "ACTION_CAPTION", pos = 4)
	String getActionCaption();

	@XmlaAnDef(name = "DESCRIPTION", pos = 5)
	String getDescription();

	@XmlaAnDef(name = "CONTENT", pos = 6)
	String getContent();

	@XmlaAnDef(name = "APPLICATION", pos = 7)
	String getApplication();

	@XmlaAnDef(name = "INVOCATION", pos = 8, type = CdXmlaSchemaType.DBTYPE_I4, restriction = XmlaAnRestriction.RESTRICTABLE)
	XmlaActionInvocation getInvocation();

	// CUBE_SOURCE is the only column marked RESTRICTION_ONLY and the only one typed DBTYPE_UI2.
	@XmlaAnDef(name = "CUBE_SOURCE", pos = 9, type = CdXmlaSchemaType.DBTYPE_UI2, restriction = XmlaAnRestriction.RESTRICTION_ONLY)
	XmlaCubeSource getCubeSource();
}
