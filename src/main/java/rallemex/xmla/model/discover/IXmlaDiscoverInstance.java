/*
 * Declares the DISCOVER_INSTANCES rowset with three columns: the restrictable INSTANCE_NAME, an
 * int port number and an instance state.
 */
package rallemex.xmla.model.discover;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.xmla.model.annotation.XmlaAnDef;
import rallemex.xmla.model.annotation.XmlaAnDiscoverType;
import rallemex.xmla.model.annotation.XmlaAnRestriction;
import rallemex.xmla.model.types.XmlaInstanceState;

/**
 * @see rallemex.xmla.model.annotation.XmlaAnDiscoverType
 */
@XmlaAnDiscoverType(
		name = "DISCOVER_INSTANCES",
		guid = "20518699-2474-4C15-9885-0E947EC7A7E3"
)
public interface IXmlaDiscoverInstance extends IXmlaDiscover {

	@XmlaAnDef(name = "INSTANCE_NAME",
			pos = 0,
			restriction = XmlaAnRestriction.RESTRICTABLE
	)
	String getInstanceName();

	@XmlaAnDef(name = "INSTANCE_PORT_NUMBER",
			pos = 1,
			type = CdXmlaSchemaType.DBTYPE_I4
	)
	int getInstancePortNumber();

	/**
	 * The declared column type and the Java return type differ here: DBTYPE_I4 against the model
	 * type XmlaInstanceState.
	 */
	@XmlaAnDef(name = "INSTANCE_STATE",
			pos = 2,
			type = CdXmlaSchemaType.DBTYPE_I4
	)
	XmlaInstanceState getInstanceState();
}
