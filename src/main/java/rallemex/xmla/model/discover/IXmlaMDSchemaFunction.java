package rallemex.xmla.model.discover;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.xmla.model.annotation.XmlaAnDef;
import rallemex.xmla.model.annotation.XmlaAnDiscoverType;
import rallemex.xmla.model.annotation.XmlaAnRestriction;
import rallemex.xmla.model.types.XmlaFunctionOrigin;

/**
 * Declares the MDSCHEMA_FUNCTIONS rowset: one row per function the MDX engine knows. It belongs to
 * no catalog or cube, so it does not extend IXmlaMDBaseSchema. Restrictions are taken in the order
 * library, interface, function name, origin, which differs from the column order.
 */
@XmlaAnDiscoverType(
		name = "MDSCHEMA_FUNCTIONS",
		guid = "A07CCD07-8148-11D0-87BB-00C04FC33942",
		restrictionOrder = {"LIBRARY_NAME", "INTERFACE_NAME", "FUNCTION_NAME", "ORIGIN"},
		sortedBy = {"LIBRARY_NAME", "INTERFACE_NAME", "FUNCTION_NAME", "ORIGIN"}
)
public interface IXmlaMDSchemaFunction extends IXmlaDiscover {

	// Column order (pos), restrictionOrder and sortedBy all differ, so reorder the columns only
	// through pos.
	@XmlaAnDef(name = "FUNCTION_NAME", pos = 0, restriction = XmlaAnRestriction.RESTRICTABLE)
	String getFunctionName();

	@XmlaAnDef(name = "DESCRIPTION", pos = 1)
	String getDescription();

	@XmlaAnDef(name = "PARAMETER_LIST", pos = 2)
	String getParameterList();

	// The return type is itself a schema type code, written as a 4-byte integer.
	@XmlaAnDef(name = "RETURN_TYPE", pos = 3, type = CdXmlaSchemaType.DBTYPE_I4)
	CdXmlaSchemaType getReturnType();

	// Sits at pos 4 but comes last in both restrictionOrder and sortedBy.
	@XmlaAnDef(name = "ORIGIN", pos = 4, type = CdXmlaSchemaType.DBTYPE_I4, restriction = XmlaAnRestriction.RESTRICTABLE)
	XmlaFunctionOrigin getOrigin();

	@XmlaAnDef(name = "INTERFACE_NAME", pos = 5, restriction = XmlaAnRestriction.RESTRICTABLE)
	String getInterfaceName();

	// LIBRARY_NAME is the last column yet the first restriction and the first sort key.
	@XmlaAnDef(name = "LIBRARY_NAME", pos = 6, restriction = XmlaAnRestriction.RESTRICTABLE)
	String getLibraryName();

	@XmlaAnDef(name = "DLL_NAME", pos = 7)
	String getDllName();

	@XmlaAnDef(name = "HELP_FILE", pos = 8)
	String getHelpFile();

	@XmlaAnDef(name = "HELP_CONTEXT", pos = 9, type = CdXmlaSchemaType.DBTYPE_I4)
	int getHelpContext();

	@XmlaAnDef(name = "OBJECT", pos = 10)
	String getObject();

	@XmlaAnDef(name = "CAPTION", pos = 11)
	String getCaption();
}
