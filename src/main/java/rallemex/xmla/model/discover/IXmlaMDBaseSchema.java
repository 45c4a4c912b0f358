/*
 * Declares three restrictable String columns for extending rowsets to inherit, without an
 * XmlaAnDiscoverType of its own.
 */
package rallemex.xmla.model.discover;

import rallemex.xmla.model.annotation.XmlaAnDef;
import rallemex.xmla.model.annotation.XmlaAnRestriction;

/**
 * Common leading columns of the MDSCHEMA rowsets.
 *
 * @see rallemex.xmla.model.annotation.XmlaAnDiscoverType
 */
public interface IXmlaMDBaseSchema extends IXmlaDiscover {

	/**
	 * Positions -3 to -1 lie below the 0-based positions used by extending interfaces such as
	 * IXmlaMDSchemaAction, so the two ranges never collide.
	 */
	@XmlaAnDef(name = "CATALOG_NAME", pos = -3, restriction = XmlaAnRestriction.RESTRICTABLE)
	String getCatalogName();

	@XmlaAnDef(name = "SCHEMA_NAME", pos = -2, restriction = XmlaAnRestriction.RESTRICTABLE)
	String getSchemaName();

	@XmlaAnDef(name = "CUBE_NAME", pos = -1, restriction = XmlaAnRestriction.RESTRICTABLE)
	String getCubeName();
}
