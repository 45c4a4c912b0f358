/*
 * Management request that also records a cube name. The copy constructor passes only session,
 * schema name and statement overrides to the parent, so copies always keep the source's cube.
 * toString joins the name constant and the cube with a space.
 */
package rallemex.xmla.model.message.execute;

import rallemex.xmla.model.message.XmlaProperty;
import rallemex.xmla.model.message.XmlaQuery;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Describes a specific management request with a statement that is native to XMLA servers.
 */
public class XmlaRefreshCubeStatementCommandQuery extends XmlaManagementStatementCommandQuery {
	public static final String NAME = "REFRESH CUBE";

	/**
	 * Set once at construction and carried unchanged into copies. A null cube prints as "null" in
	 * toString.
	 */
	private final String cube;

    public XmlaRefreshCubeStatementCommandQuery(String uuid, String sessionId, String statement, String cube, List<XmlaProperty> properties) {
		super(uuid, sessionId, statement, properties);

		this.cube = cube;
	}

	public XmlaRefreshCubeStatementCommandQuery(XmlaRefreshCubeStatementCommandQuery that, @Nullable String newSessionId, @Nullable String newSchemaName, @Nullable String newStatement) {
		super(that, newSessionId, newSchemaName, newStatement);

		this.cube = that.cube;
	}

	@Override
	public XmlaQuery duplicateForLoadTesting(@Nullable String newSessionId, @Nullable String newSchemaName,
											 @Nullable String newSchemaDefinition, @Nullable String newStatement) {
		return new XmlaRefreshCubeStatementCommandQuery(this, newSessionId, newSchemaName, newStatement);
	}

    @Override
    public String getUserFriendlyTypeName() {
        return "XMLA REFRESH CUBE";
    }

    @Override
    public String toString() {
        // For example, a cube named Sales gives "REFRESH CUBE Sales".
        return NAME + " " + cube;
    }
}
