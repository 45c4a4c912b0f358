/*
 * Management request that adds no fields to its parent. It supplies a copy constructor for
 * load-test duplication, a display name, and a toString that yields the fixed name constant
 * instead of the statement.
 */
package rallemex.xmla.model.message.execute;

import rallemex.xmla.model.message.XmlaProperty;
import rallemex.xmla.model.message.XmlaQuery;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Describes a specific management request with a statement that is native to XMLA servers.
 */
public class XmlaPerformGcStatementCommandQuery extends XmlaManagementStatementCommandQuery {
	/**
	 * Returned by toString, so every instance prints as this label whatever its statement holds.
	 */
	public static final String NAME = "GC";

    public XmlaPerformGcStatementCommandQuery(String uuid, String sessionId, String statement, List<XmlaProperty> properties) {
        super(uuid, sessionId, statement, properties);
    }

	public XmlaPerformGcStatementCommandQuery(XmlaPerformGcStatementCommandQuery that, @Nullable String newSessionId, @Nullable String newSchemaName, @Nullable String newStatement) {
		super(that, newSessionId, newSchemaName, newStatement);
	}

	@Override
	public XmlaQuery duplicateForLoadTesting(@Nullable String newSessionId, @Nullable String newSchemaName,
											 @Nullable String newSchemaDefinition, @Nullable String newStatement) {
		// The schema definition argument is not passed on. Session, schema name and statement
		// overrides are resolved by the parent chain.
		return new XmlaPerformGcStatementCommandQuery(this, newSessionId, newSchemaName, newStatement);
	}

    @Override
    public String getUserFriendlyTypeName() {
        return "XMLA GC";
    }

    @Override
    public String toString() {
        return NAME;
    }
}
