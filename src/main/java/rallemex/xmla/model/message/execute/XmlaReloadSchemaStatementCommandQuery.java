/*
 * Schema reload request that flags itself as a schema life-cycle, load and write operation of kind
 * LOAD, and carries an optional schema factory file name. The copy constructor keeps the file name
 * and lets the parent resolve the schema, session and statement overrides. duplicateForLoadTesting
 * routes through that copy constructor and ignores the schema definition argument. toString prints
 * the name constant followed by the schema in effect.
 */
package rallemex.xmla.model.message.execute;

import rallemex.xmla.model.message.XmlaProperty;
import rallemex.xmla.model.message.XmlaQuery;
import rallemex.xmla.model.message.XmlaQueryKind;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Describes an XMLA schema reload request.
 */
public class XmlaReloadSchemaStatementCommandQuery extends XmlaSchemaManagementStatementCommandQuery {
	public static final String NAME = "RELOAD_SCHEMA";

	/**
	 * May be null. It is returned as-is by getSchemaFactoryFileName and kept unchanged on copies.
	 */
	@Nullable
	private final String schemaFactoryFileName;

	public XmlaReloadSchemaStatementCommandQuery(String uuid, String sessionId, String statement, String schema, @Nullable String schemaFactoryFileName, int waitS, int cancelS, List<XmlaProperty> properties) {
		super(uuid, sessionId, statement, schema, waitS, cancelS, properties);

		this.schemaFactoryFileName = schemaFactoryFileName;
	}

	public XmlaReloadSchemaStatementCommandQuery(XmlaReloadSchemaStatementCommandQuery that, @Nullable String newSessionId, @Nullable String newSchemaName, @Nullable String newStatement) {
		super(that, newSessionId, newSchemaName, newStatement);

		this.schemaFactoryFileName = that.schemaFactoryFileName;
	}

	@Override
	public XmlaQuery duplicateForLoadTesting(@Nullable String newSessionId, @Nullable String newSchemaName,
											 @Nullable String newSchemaDefinition, @Nullable String newStatement) {
		// A non-null newSchemaName becomes the schema seen by getSchema and toString on the
		// duplicate.
		return new XmlaReloadSchemaStatementCommandQuery(this, newSessionId, newSchemaName, newStatement);
	}

	@Override
	public boolean isSchemaLifeCycle() {
		return true;
	}

	@Override
		public boolean isLoadSchema() {
		return true;
	}

	@Override
	@Nullable
	public String getSchemaFactoryFileName() {
		return schemaFactoryFileName;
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
		return "XMLA RELOAD_SCHEMA";
	}

	@Override
	public boolean isMonitored() {
		return true;
	}

	@Override
	public String toString() {
		// Uses the schema after any copy override. A copy made with newSchemaName "Sales" prints
		// "RELOAD_SCHEMA Sales".
		return NAME + " " + schema;
	}
}
