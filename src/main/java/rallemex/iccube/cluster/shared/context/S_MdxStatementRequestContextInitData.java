/*
 * Holds the snapshot that S_MdxStatementRequestContextRef.createObjectInitData takes of a
 * statement: the client id, the schema ref, the role name and its defaults, the drillthrough flag
 * and the cache limit. All the fields are final, so later changes to the statement's permissions
 * or settings do not reach this data.
 */
package rallemex.iccube.cluster.shared.context;

import rallemex.iccube.cluster.shared.schema.S_DefaultsDef;
import rallemex.iccube.cluster.shared.schema.S_SchemaRef;

import org.jetbrains.annotations.Nullable;

/**
 * What the node needs to create the context of one MDX statement.
 */
public class S_MdxStatementRequestContextInitData {
	private final S_MdxStatementRequestContextRef ref;
	/**
	 * Id of the client of the request running the statement, from getRequestClientUUID.
	 */
	private final String clientUUID;
	private final S_SchemaRef schemaRef;
	private final String role;
	@Nullable
	private final S_DefaultsDef defaults;
	private final boolean drillthroughActive;
	/**
	 * Taken from the statement's getNeCjIndexCacheLimit.
	 */
	private final int nonEmptyCrossjoinBitmapCacheLimit;

	public S_MdxStatementRequestContextInitData(S_MdxStatementRequestContextRef ref, String clientUUID, S_SchemaRef schemaRef,
			String role, @Nullable S_DefaultsDef defaults, boolean drillthroughActive, int nonEmptyCrossjoinBitmapCacheLimit) {
		this.ref = ref;
		this.clientUUID = clientUUID;
		this.schemaRef = schemaRef;
		this.role = role;
		this.defaults = defaults;
		this.drillthroughActive = drillthroughActive;
		this.nonEmptyCrossjoinBitmapCacheLimit = nonEmptyCrossjoinBitmapCacheLimit;
	}

	public S_MdxStatementRequestContextRef getRef() {
		return ref;
	}

	public String getClientUUID() {
		return clientUUID;
	}

	public S_SchemaRef getSchemaRef() {
		return schemaRef;
	}

	public String getRole() {
		return role;
	}

	/**
	 * Null when the role has no default member.
	 */
	@Nullable
	public S_DefaultsDef getDefaults() {
		return defaults;
	}

	public boolean isDrillthroughActive() {
		return drillthroughActive;
	}

	/**
	 * 0 turns the non-empty crossjoin bitmap cache off.
	 */
	public int getNonEmptyCrossjoinBitmapCacheLimit() {
		return nonEmptyCrossjoinBitmapCacheLimit;
	}
}
