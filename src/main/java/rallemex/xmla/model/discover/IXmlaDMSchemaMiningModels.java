/*
 * Declares the DMSCHEMA_MINING_MODELS rowset as twenty getters, one per column. Each is tagged
 * with XmlaAnDef for its name, its position from 0 to 19 and, where set, a schema type and
 * restriction flag. Unlike the catalog and table rowsets, its XmlaAnDiscoverType gives no sortedBy
 * list.
 */
package rallemex.xmla.model.discover;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.xmla.model.annotation.XmlaAnDef;
import rallemex.xmla.model.annotation.XmlaAnDiscoverType;
import rallemex.xmla.model.annotation.XmlaAnRestriction;

import java.sql.Timestamp;

@XmlaAnDiscoverType(
		name = "DMSCHEMA_MINING_MODELS",
		guid = "3ADD8A77-D8B9-11D2-8D2A-00E029154FDE"
)
public interface IXmlaDMSchemaMiningModels extends IXmlaDiscover {

	@XmlaAnDef(name = "MODEL_CATALOG", pos = 0, restriction = XmlaAnRestriction.RESTRICTABLE)
	String getModelCatalog();

	@XmlaAnDef(name = "MODEL_SCHEMA", pos = 1, restriction = XmlaAnRestriction.RESTRICTABLE)
	String getModelSchema();

	@XmlaAnDef(name = "MODEL_NAME", pos = 2, restriction = XmlaAnRestriction.RESTRICTABLE)
	String getModelName();

	@XmlaAnDef(name = "MODEL_TYPE", pos = 3, restriction = XmlaAnRestriction.RESTRICTABLE)
	String getModelType();

	@XmlaAnDef(name = "MODEL_GUID", pos = 4, type = CdXmlaSchemaType.DBTYPE_GUID)
	String getModelGuid();

	@XmlaAnDef(name = "DESCRIPTION", pos = 5)
	String getDescription();

	@XmlaAnDef(name = "MODEL_PROPID", pos = 6, type = CdXmlaSchemaType.DBTYPE_UI4)
	int getModelPropId();

	@XmlaAnDef(name = "DATE_CREATED", pos = 7, type = CdXmlaSchemaType.DBTYPE_DBTIMESTAMP)
	Timestamp getDateCreated();

	@XmlaAnDef(name = "DATE_MODIFIED", pos = 8, type = CdXmlaSchemaType.DBTYPE_DBTIMESTAMP)
	Timestamp getDateModified();

	@XmlaAnDef(name = "SERVICE_NAME", pos = 9, restriction = XmlaAnRestriction.RESTRICTABLE)
	String getServiceName();

	/**
	 * SERVICE_TYPE_ID is the only column here that carries both an explicit type (DBTYPE_UI4) and
	 * the restrictable flag. The other restrictable columns are String getters with no type
	 * attribute.
	 */
	@XmlaAnDef(name = "SERVICE_TYPE_ID", pos = 10, type = CdXmlaSchemaType.DBTYPE_UI4, restriction = XmlaAnRestriction.RESTRICTABLE)
	int getServiceTypeId();

	@XmlaAnDef(name = "CREATION_STATEMENT", pos = 11)
	String getCreationStatement();

	@XmlaAnDef(name = "PREDICTION_ENTITY", pos = 12)
	String getPredictionEntity();

	/**
	 * The two boolean columns use is-prefixed getters, isPopulated and
	 * isMsOlapDrillthroughEnabled, typed DBTYPE_BOOL. As primitives they have no null value.
	 */
	@XmlaAnDef(name = "IS_POPULATED", pos = 13, type = CdXmlaSchemaType.DBTYPE_BOOL)
	boolean isPopulated();

	@XmlaAnDef(name = "MINING_PARAMETERS", pos = 14)
	String getMiningParameters();

	@XmlaAnDef(name = "MINING_STRUCTURE", pos = 15, restriction = XmlaAnRestriction.RESTRICTABLE)
	String getMiningStructure();

	/**
	 * LAST_PROCESSED is a Timestamp typed DBTYPE_DBTIMESTAMP, like DATE_CREATED and DATE_MODIFIED.
	 * Unlike the primitive columns, a Timestamp getter may return null.
	 */
	@XmlaAnDef(name = "LAST_PROCESSED", pos = 16, type = CdXmlaSchemaType.DBTYPE_DBTIMESTAMP)
	Timestamp getLastProcessed();

	@XmlaAnDef(name = "MSOLAP_IS_DRILLTHROUGH_ENABLED", pos = 17, type = CdXmlaSchemaType.DBTYPE_BOOL)
	boolean isMsOlapDrillthroughEnabled();

	@XmlaAnDef(name = "FILTER", pos = 18)
	String getFilter();

	/**
	 * Declared UI8 while being held in an int.
	 */
	@XmlaAnDef(name = "TRAINING_SET_SIZE", pos = 19, type = CdXmlaSchemaType.DBTYPE_UI8)
	int getTrainingSetSize();
}
