/*
 * Declares the DISCOVER_CSDL_METADATA rowset: one XML column, METADATA at pos 0, follows five
 * restrictable columns at negative positions from -4 to -1. Every column here carries cardinality
 * HACK.
 */
package rallemex.xmla.model.discover;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.xmla.model.annotation.XmlaAnCardinality;
import rallemex.xmla.model.annotation.XmlaAnDef;
import rallemex.xmla.model.annotation.XmlaAnDiscoverType;
import rallemex.xmla.model.annotation.XmlaAnRestriction;

/**
 * Model of the DISCOVER_CSDL_METADATA schema.
 *
 * @see rallemex.xmla.model.annotation.XmlaAnDiscoverType
 */
@XmlaAnDiscoverType(
		name = "DISCOVER_CSDL_METADATA",
		guid = "87B86062-21C3-460F-B4F8-5BE98394F13B"
)
public interface IXmlaDiscoverCsdlMetaData extends IXmlaDiscover {

	@XmlaAnDef(name = "CATALOG_NAME",
			pos = -4,
			cardinality = XmlaAnCardinality.HACK,
			restriction = XmlaAnRestriction.RESTRICTABLE
	)
	String getCatalogName();

	@XmlaAnDef(name = "PERSPECTIVE_NAME",
			pos = -4,
			cardinality = XmlaAnCardinality.HACK,
			restriction = XmlaAnRestriction.RESTRICTABLE
	)
	String getPerspectiveName();

	@XmlaAnDef(name = "VERSION",
			pos = -3,
			cardinality = XmlaAnCardinality.HACK,
			restriction = XmlaAnRestriction.RESTRICTABLE
	)
	String getVersion();

	/**
	 * IGNORE_TRANSLATIONS and PRINT_ALL_TRANSLATIONS are boolean restrictions typed DBTYPE_BOOL.
	 * CATALOG_NAME, PERSPECTIVE_NAME and VERSION are Strings with no type attribute, and VERSION
	 * here is a String rather than the Integer VERSION of DBSCHEMA_CATALOGS.
	 */
	@XmlaAnDef(name = "IGNORE_TRANSLATIONS",
			pos = -2,
			type = CdXmlaSchemaType.DBTYPE_BOOL,
			cardinality = XmlaAnCardinality.HACK,
			restriction = XmlaAnRestriction.RESTRICTABLE
	)
	boolean getIgnoreTranslations();

	@XmlaAnDef(name = "PRINT_ALL_TRANSLATIONS",
			pos = -1,
			type = CdXmlaSchemaType.DBTYPE_BOOL,
			cardinality = XmlaAnCardinality.HACK,
			restriction = XmlaAnRestriction.RESTRICTABLE
	)
	boolean getPrintAllTranslations();

	/**
	 * METADATA is the only column in this rowset not flagged restrictable.
	 */
	@XmlaAnDef(name = "METADATA",
			pos = 0,
			type = CdXmlaSchemaType.DBTYPE_XML,
			cardinality = XmlaAnCardinality.HACK
	)
	String getMetaData();
}
