/*
 * Declares the backend contract an XMLA front end calls into, typed by a session context and a
 * request context bound to that session type. A request context may carry a session id.
 * createSession and closeSession manage sessions, each discover method returns typed rows for one
 * schema rowset, and the two execute methods run an MDX statement. Every method except onShutdown
 * receives the request context. Every method except the two lifecycle callbacks can fail with the
 * checked XmlaProxyException.
 */
package rallemex.xmla.model.proxy;

import rallemex.xmla.model.annotation.XmlaAnRowSet;
import rallemex.xmla.model.discover.IXmlaDBSchemaCatalogs;
import rallemex.xmla.model.discover.IXmlaDBSchemaTables;
import rallemex.xmla.model.discover.IXmlaDMSchemaMiningModels;
import rallemex.xmla.model.discover.IXmlaDiscoverCsdlMetaData;
import rallemex.xmla.model.discover.IXmlaDiscoverDataSources;
import rallemex.xmla.model.discover.IXmlaDiscoverInstance;
import rallemex.xmla.model.discover.IXmlaDiscoverLiteral;
import rallemex.xmla.model.discover.IXmlaDiscoverProperties;
import rallemex.xmla.model.discover.IXmlaDiscoverSchemaRowSet;
import rallemex.xmla.model.discover.IXmlaDiscoverXmlMetaData;
import rallemex.xmla.model.discover.IXmlaMDSchemaAction;
import rallemex.xmla.model.discover.IXmlaMDSchemaCube;
import rallemex.xmla.model.discover.IXmlaMDSchemaDimension;
import rallemex.xmla.model.discover.IXmlaMDSchemaFunction;
import rallemex.xmla.model.discover.IXmlaMDSchemaHierarchy;
import rallemex.xmla.model.discover.IXmlaMDSchemaKPI;
import rallemex.xmla.model.discover.IXmlaMDSchemaLevel;
import rallemex.xmla.model.discover.IXmlaMDSchemaMeasure;
import rallemex.xmla.model.discover.IXmlaMDSchemaMeasureGroup;
import rallemex.xmla.model.discover.IXmlaMDSchemaMeasureGroupDimension;
import rallemex.xmla.model.discover.IXmlaMDSchemaMember;
import rallemex.xmla.model.discover.IXmlaMDSchemaProperty;
import rallemex.xmla.model.discover.IXmlaMDSchemaSet;
import rallemex.xmla.model.mddataset.IXmlaMDDataSet;
import rallemex.xmla.model.message.XmlaProperty;
import rallemex.xmla.model.message.XmlaRestriction;
import rallemex.xmla.model.rowset.IXmlaRowSet;

import java.util.List;

/**
 * SESSION is bounded by IXmlaSessionContext and REQUEST by IXmlaRequestContext<SESSION>, so an
 * implementation's request type is tied to the session type it creates and closes.
 */
public interface IXmlaProxy<SESSION extends IXmlaSessionContext, REQUEST extends IXmlaRequestContext<SESSION>> {

	/**
	 * Receives a request context but declares no checked exception, so a startup failure can only
	 * leave this method as an unchecked exception.
	 */
	void onStarted(REQUEST requestContext);

	/**
	 * Takes no request context, so it cannot depend on any per-request or per-session state that
	 * the other methods are handed.
	 */
	void onShutdown();

	/**
	 * Returns the implementation's own SESSION type. The previous session id comes as a separate
	 * string alongside the request context, whose own getSessionId may be null, and the
	 * XmlaProperty list supplies the values used at creation.
	 */
	SESSION createSession(String previousSessionContextId, REQUEST requestContext, List<XmlaProperty> properties)
			throws XmlaProxyException;

	/**
	 * Identifies the session to close by its id string rather than by a SESSION object; a string
	 * id is also how IXmlaSessionContext exposes a session's identity.
	 */
	void closeSession(REQUEST requestContext, String sessionContextId) throws XmlaProxyException;

	@XmlaAnRowSet(clazz = IXmlaDiscoverInstance.class)
	List<IXmlaDiscoverInstance> getDiscoverInstances(REQUEST requestContext, List<XmlaRestriction> restrictions,
			List<XmlaProperty> properties) throws XmlaProxyException;

	@XmlaAnRowSet(clazz = IXmlaMDSchemaFunction.class)
	List<IXmlaMDSchemaFunction> getDiscoverDBSchemaFunctions(REQUEST requestContext,
			List<XmlaRestriction> restrictions, List<XmlaProperty> properties) throws XmlaProxyException;

	@XmlaAnRowSet(clazz = IXmlaDBSchemaCatalogs.class)
	List<IXmlaDBSchemaCatalogs> getDiscoverDBSchemaCatalogs(REQUEST requestContext, List<XmlaRestriction> restrictions,
			List<XmlaProperty> properties) throws XmlaProxyException;

	@XmlaAnRowSet(clazz = IXmlaDBSchemaTables.class)
	List<IXmlaDBSchemaTables> getDiscoverDBSchemaTables(REQUEST requestContext, List<XmlaRestriction> restrictions,
			List<XmlaProperty> properties) throws XmlaProxyException;

	@XmlaAnRowSet(clazz = IXmlaDiscoverDataSources.class)
	List<IXmlaDiscoverDataSources> getDiscoverDataSources(REQUEST requestContext, List<XmlaRestriction> restrictions,
			List<XmlaProperty> properties) throws XmlaProxyException;

	@XmlaAnRowSet(clazz = IXmlaDiscoverProperties.class)
	List<IXmlaDiscoverProperties> getDiscoverProperties(REQUEST requestContext, List<XmlaRestriction> restrictions,
			List<XmlaProperty> properties) throws XmlaProxyException;

	@XmlaAnRowSet(clazz = IXmlaDiscoverSchemaRowSet.class)
	List<IXmlaDiscoverSchemaRowSet> getDiscoverSchemaRowSet(REQUEST requestContext, List<XmlaRestriction> restrictions,
			List<XmlaProperty> properties) throws XmlaProxyException;

	/**
	 * Property, cube, dimension, hierarchy, level and measure rows follow the same
	 * request-restrictions-properties pattern. Each returns its own row interface, so one
	 * implementation can fill every list from the same backend metadata.
	 */
	@XmlaAnRowSet(clazz = IXmlaMDSchemaProperty.class)
	List<IXmlaMDSchemaProperty> getMDSchemaProperty(REQUEST requestContext, List<XmlaRestriction> restrictions,
			List<XmlaProperty> properties) throws XmlaProxyException;

	@XmlaAnRowSet(clazz = IXmlaMDSchemaCube.class)
	List<IXmlaMDSchemaCube> getMDSchemaCube(REQUEST requestContext, List<XmlaRestriction> restrictions,
			List<XmlaProperty> properties) throws XmlaProxyException;

	@XmlaAnRowSet(clazz = IXmlaMDSchemaDimension.class)
	List<IXmlaMDSchemaDimension> getMDSchemaDimension(REQUEST requestContext, List<XmlaRestriction> restrictions,
			List<XmlaProperty> properties) throws XmlaProxyException;

	@XmlaAnRowSet(clazz = IXmlaMDSchemaHierarchy.class)
	List<IXmlaMDSchemaHierarchy> getMDSchemaHierarchy(REQUEST requestContext, List<XmlaRestriction> restrictions,
			List<XmlaProperty> properties) throws XmlaProxyException;

	@XmlaAnRowSet(clazz = IXmlaMDSchemaLevel.class)
	List<IXmlaMDSchemaLevel> getMDSchemaLevel(REQUEST requestContext, List<XmlaRestriction> restrictions,
			List<XmlaProperty> properties) throws XmlaProxyException;

	@XmlaAnRowSet(clazz = IXmlaMDSchemaMeasure.class)
	List<IXmlaMDSchemaMeasure> getMDSchemaMeasure(REQUEST requestContext, List<XmlaRestriction> restrictions,
			List<XmlaProperty> properties) throws XmlaProxyException;

	@XmlaAnRowSet(clazz = IXmlaDiscoverLiteral.class)
	List<IXmlaDiscoverLiteral> getLiteral(REQUEST requestContext, List<XmlaRestriction> restrictions,
			List<XmlaProperty> properties) throws XmlaProxyException;

	@XmlaAnRowSet(clazz = IXmlaMDSchemaSet.class)
	List<IXmlaMDSchemaSet> getMDSchemaSet(REQUEST requestContext, List<XmlaRestriction> restrictions,
			List<XmlaProperty> properties) throws XmlaProxyException;

	@XmlaAnRowSet(clazz = IXmlaMDSchemaKPI.class)
	List<IXmlaMDSchemaKPI> getMDSchemaKPI(REQUEST requestContext, List<XmlaRestriction> restrictions,
			List<XmlaProperty> properties) throws XmlaProxyException;

	@XmlaAnRowSet(clazz = IXmlaMDSchemaMeasureGroup.class)
	List<IXmlaMDSchemaMeasureGroup> getMDSchemaMeasureGroup(REQUEST requestContext, List<XmlaRestriction> restrictions,
			List<XmlaProperty> properties) throws XmlaProxyException;

	@XmlaAnRowSet(clazz = IXmlaMDSchemaMeasureGroupDimension.class)
	List<IXmlaMDSchemaMeasureGroupDimension> getMDSchemaMeasureGroupDimension(REQUEST requestContext,
			List<XmlaRestriction> restrictions, List<XmlaProperty> properties) throws XmlaProxyException;

	@XmlaAnRowSet(clazz = IXmlaMDSchemaMember.class)
	List<IXmlaMDSchemaMember> getMDSchemaMember(REQUEST requestContext, List<XmlaRestriction> restrictions,
			List<XmlaProperty> properties) throws XmlaProxyException;

	@XmlaAnRowSet(clazz = IXmlaMDSchemaAction.class)
	List<IXmlaMDSchemaAction> getMDSchemaAction(REQUEST requestContext, List<XmlaRestriction> restrictions,
			List<XmlaProperty> properties) throws XmlaProxyException;

	@XmlaAnRowSet(clazz = IXmlaDMSchemaMiningModels.class)
	List<IXmlaDMSchemaMiningModels> getDMSchemaMiningModels(REQUEST requestContext,
			List<IXmlaDMSchemaMiningModels> restrictions, List<XmlaProperty> properties) throws XmlaProxyException;

	/**
	 * XML and CSDL metadata come back as lists of rows like every other discover result, not as a
	 * single document or string.
	 */
	@XmlaAnRowSet(clazz = IXmlaDiscoverXmlMetaData.class)
	List<IXmlaDiscoverXmlMetaData> getXmlMetaData(REQUEST requestContext, List<XmlaRestriction> restrictions,
			List<XmlaProperty> properties) throws XmlaProxyException;

	@XmlaAnRowSet(clazz = IXmlaDiscoverCsdlMetaData.class)
	List<IXmlaDiscoverCsdlMetaData> getCsdlMetaData(REQUEST requestContext, List<XmlaRestriction> restrictions,
			List<XmlaProperty> properties) throws XmlaProxyException;

	/**
	 * Returns the result as an IXmlaMDDataSet. executeMDXStatementAsRowSet takes the same three
	 * arguments and returns tabular IXmlaRowSet rows instead.
	 */
	IXmlaMDDataSet executeMDXStatement(REQUEST requestContext, String statement, List<XmlaProperty> properties)
			throws XmlaProxyException;

	/**
	 * The returned rowset can be blank, and for XmlaBlankRowSet a blank set makes getTitle and
	 * getRows throw, so isBlank has to be checked before rows are read.
	 */
	IXmlaRowSet executeMDXStatementAsRowSet(REQUEST requestContext, String statement, List<XmlaProperty> properties)
			throws XmlaProxyException;

}
