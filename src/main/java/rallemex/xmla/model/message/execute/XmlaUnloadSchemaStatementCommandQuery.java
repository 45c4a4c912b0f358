/*
 * Schema unload request that adds no fields to its parent. It flags itself as an unload, schema
 * life-cycle and write operation of kind LOAD, and prints as the name constant followed by the
 * schema. Its copy constructor defers entirely to the parent chain, so a non-null newSchemaName or
 * newStatement replaces the source value and a null keeps it. duplicateForLoadTesting uses that
 * copy constructor and drops the schema definition argument.
 */
package rallemex.xmla.model.message.execute;

import rallemex.xmla.model.message.XmlaProperty;
import rallemex.xmla.model.message.XmlaQuery;
import rallemex.xmla.model.message.XmlaQueryKind;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Describes an XMLA schema unload request.
 */
public class XmlaUnloadSchemaStatementCommandQuery extends XmlaSchemaManagementStatementCommandQuery {
	public static final String NAME = "UNLOAD_SCHEMA";

	public XmlaUnloadSchemaStatementCommandQuery(String uuid, String sessionId, String statement, String schema, int waitS, int cancelS, List<XmlaProperty> properties) {
		super(uuid, sessionId, statement, schema, waitS, cancelS, properties);
	}

	public XmlaUnloadSchemaStatementCommandQuery(XmlaUnloadSchemaStatementCommandQuery that, @Nullable String newSessionId, @Nullable String newSchemaName, @Nullable String newStatement) {
		super(that, newSessionId, newSchemaName, newStatement);
	}

	@Override
	public XmlaQuery duplicateForLoadTesting(@Nullable String newSessionId, @Nullable String newSchemaName,
											 @Nullable String newSchemaDefinition, @Nullable String newStatement) {
		return new XmlaUnloadSchemaStatementCommandQuery(this, newSessionId, newSchemaName, newStatement);
	}

	@Override
	public boolean isUnloadSchema() {
		return true;
	}

	@Override
	public boolean isSchemaLifeCycle() {
		return true;
	}

	@Override
	public boolean isSchemaWrite() {
		return true;
	}

	@Override
	public XmlaQueryKind getKind() {
		return XmlaQueryKind.LOAD;
	}

	@Override
	public String getUserFriendlyTypeName() {
		return "XMLA UNLOAD_SCHEMA";
	}

	@Override
	public boolean isMonitored() {
		return true;
	}

	@Override
	public String toString() {
		// For example, schema Sales prints "UNLOAD_SCHEMA Sales".
		return NAME + " " + schema;
	}
}
