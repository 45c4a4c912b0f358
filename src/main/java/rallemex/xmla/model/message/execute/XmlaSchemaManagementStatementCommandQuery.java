/*
 * Abstract base for schema management requests, adding a schema name and wait and cancel times in
 * seconds to the management statement. Its copy constructor keeps the source values unless a
 * non-null schema name is given. getSchema and getSchemaLifeCycleName are final and both return
 * the same field, so no subclass can make them differ.
 */
package rallemex.xmla.model.message.execute;

import rallemex.xmla.model.message.XmlaProperty;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Describes an XML/A Execute request with Schema Management command.
 */
public abstract class XmlaSchemaManagementStatementCommandQuery extends XmlaManagementStatementCommandQuery {
	/**
	 * Offline mode types.
	 */
	public enum OfflineMode {
		OFF,
		WRITE,
		WRITE_ZIP,
		WRITE_ONLY,
		READ;

		/**
		 * Every mode except OFF counts as active.
		 */
		public boolean isActive() {
			return this != OFF;
		}
	}

	/**
	 * Schema name.
	 */
	protected final String schema;

	/**
	 * Wait time, in seconds.
	 */
	private final int waitS;

	/**
	 * Cancel time, in seconds.
	 */
	private final int cancelS;

	public XmlaSchemaManagementStatementCommandQuery(String uuid, String sessionId, String statement, String schema, int waitS, int cancelS, List<XmlaProperty> properties) {
		super(uuid, sessionId, statement, properties);

		this.schema = schema;
		this.waitS = waitS;
		this.cancelS = cancelS;
	}

	protected XmlaSchemaManagementStatementCommandQuery(XmlaSchemaManagementStatementCommandQuery that, @Nullable String newSessionId, @Nullable String newSchemaName, @Nullable String newStatement) {
		super(that, newSessionId, newSchemaName, newStatement);

		// A null newSchemaName keeps the source schema, while any non-null value replaces it, an
		// empty one included. The same argument is also forwarded to super.
		if (newSchemaName == null) {
			this.schema = that.getSchema();
		} else {
			this.schema = newSchemaName;
		}

		// The wait and cancel times are never overridden on copies.
		this.waitS = that.waitS;
		this.cancelS = that.cancelS;
	}

	@Override
	public final String getSchema() {
		return schema;
	}

	@Override
	@Nullable
	public final String getSchemaLifeCycleName() {
		return schema;
	}

	public int getWaitS() {
		return this.waitS;
	}

	public int getCancelS() {
		return this.cancelS;
	}
}
