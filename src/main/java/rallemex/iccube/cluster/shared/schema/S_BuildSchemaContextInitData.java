/*
 * Keeps in final fields everything needed to set up a schema build context: its reference, client
 * id, resolved schema definition, monitoring flag, load kind, optional backup and restore objects,
 * and the runtime and builder contexts. S_BuildSchemaContextRef.createObjectInitData builds it
 * after choosing the schema definition by load kind; this class only returns what it was given.
 */
package rallemex.iccube.cluster.shared.schema;

import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;

import org.jetbrains.annotations.Nullable;

public class S_BuildSchemaContextInitData {
	private final S_BuildSchemaContextRef ref;
	private final String clientUUID;
	private final S_SchemaDef schemaDef;
	/**
	 * Taken from the schema's isMonitoring when the init data is created.
	 */
	private final boolean isMonitoring;
	private final S_BuildSchemaContextKind kind;
	/**
	 * Typed as Object and may be null; this class never inspects it or the restore value.
	 */
	@Nullable
	private final Object backup;
	@Nullable
	private final Object restore;
	private final OlapRuntimeContext runtimeContext;
	private final OlapBuilderContext builderContext;

	public S_BuildSchemaContextInitData(S_BuildSchemaContextRef ref,
			String clientUUID,
			S_SchemaDef schemaDef,
			boolean isMonitoring,
			S_BuildSchemaContextKind kind,
			@Nullable Object backup,
			@Nullable Object restore,
			OlapRuntimeContext runtimeContext,
			OlapBuilderContext builderContext) {
		this.ref = ref;
		this.clientUUID = clientUUID;
		this.schemaDef = schemaDef;
		this.isMonitoring = isMonitoring;
		this.kind = kind;
		this.backup = backup;
		this.restore = restore;
		this.runtimeContext = runtimeContext;
		this.builderContext = builderContext;
	}

	public S_BuildSchemaContextRef getRef() {
		return ref;
	}

	public String getClientUUID() {
		return clientUUID;
	}

	public S_SchemaDef getSchemaDef() {
		return schemaDef;
	}

	public boolean isMonitoring() {
		return isMonitoring;
	}

	public S_BuildSchemaContextKind getKind() {
		return kind;
	}

	@Nullable
	public Object getBackup() {
		return backup;
	}

	@Nullable
	public Object getRestore() {
		return restore;
	}

	public OlapRuntimeContext getRuntimeContext() {
		return runtimeContext;
	}

	public OlapBuilderContext getBuilderContext() {
		return builderContext;
	}
}
