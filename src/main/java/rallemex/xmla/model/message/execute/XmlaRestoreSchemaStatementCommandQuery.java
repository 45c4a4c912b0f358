/*
 * Schema restore request carrying a timestamp and an optional mode, alongside the schema and the
 * wait and cancel times held by its parent. It reports itself as a life-cycle, load and write
 * operation of kind LOAD. Unlike the reload request, it returns null for the schema factory file
 * name. Copies keep the timestamp and mode and take session, schema and statement overrides
 * through the parent chain.
 */
package rallemex.xmla.model.message.execute;

import rallemex.xmla.model.message.XmlaProperty;
import rallemex.xmla.model.message.XmlaQuery;
import rallemex.xmla.model.message.XmlaQueryKind;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Describes an XMLA schema restore request.
 */
public class XmlaRestoreSchemaStatementCommandQuery extends XmlaSchemaManagementStatementCommandQuery {
	public static final String NAME = "RESTORE_SCHEMA";

	/**
	 * Kept as the string given, without parsing. Copies share the same value.
	 */
	private final String timestamp;

	/**
	 * Optional, and a null value passes through getMode unchanged.
	 */
	@Nullable
	private final String mode;

	public XmlaRestoreSchemaStatementCommandQuery(String uuid, String sessionId, String statement, String schema,
												  String timestamp, @Nullable String mode, int waitS, int cancelS, List<XmlaProperty> properties) {
		super(uuid, sessionId, statement, schema, waitS, cancelS, properties);

		this.timestamp = timestamp;
		this.mode = mode;
	}

	public XmlaRestoreSchemaStatementCommandQuery(XmlaRestoreSchemaStatementCommandQuery that, @Nullable String newSessionId, @Nullable String newSchemaName, @Nullable String newStatement) {
		super(that, newSessionId, newSchemaName, newStatement);

		this.timestamp = that.timestamp;
		this.mode = that.mode;
	}

	@Override
	public XmlaQuery duplicateForLoadTesting(@Nullable String newSessionId, @Nullable String newSchemaName,
											 @Nullable String newSchemaDefinition, @Nullable String newStatement) {
		// The schema definition argument is not used.
		return new XmlaRestoreSchemaStatementCommandQuery(this, newSessionId, newSchemaName, newStatement);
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
		// No factory file is associated with a restore, so callers must handle null here.
		return null;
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
		return "XMLA RESTORE_SCHEMA";
	}

	@Override
	public boolean isMonitored() {
		return true;
	}

	public String getTimestamp() {
		return this.timestamp;
	}

	@Nullable
	public String getMode() {
		return this.mode;
	}

	@Override
	public String toString() {
		return NAME + " " + schema;
	}
}
