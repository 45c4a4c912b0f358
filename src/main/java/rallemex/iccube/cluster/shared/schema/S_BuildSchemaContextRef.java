/*
 * Refers to one schema build, named after the schema and given a unique id from a static counter,
 * and carries the load kind, schema, client id, optional backup and restore objects, and runtime
 * and builder contexts. createObjectInitData turns it into S_BuildSchemaContextInitData: a full
 * load builds a new schema definition through M_SchemaDefFactory from the schema's dimensions and
 * the two supplied factories, while incremental and partition loads reuse the definition already
 * attached to the schema. A missing prerequisite ends in a RuntimeException instead of a result.
 */
package rallemex.iccube.cluster.shared.schema;

import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.cluster.master.schema.M_SchemaDefFactory;
import rallemex.iccube.cluster.shared.common.S_ContextRef;
import rallemex.iccube.cluster.shared.facts.bitmap.S_FactBitmapContainerFactory;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;
import rallemex.iccube.olap.schema.OlapSchema;

import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.Nullable;

public class S_BuildSchemaContextRef extends S_ContextRef {
	/**
	 * Counter shared by every schema build ref, so ids are unique across them and start at 0.
	 */
	private static final AtomicLong NEXT_UID = new AtomicLong(0);
	private final String m_clientUUID;
	private final S_BuildSchemaContextKind m_kind;
	private final OlapSchema m_schema;
	@Nullable
	private final Object m_backup;
	@Nullable
	private final Object m_restore;
	private final OlapRuntimeContext runtimeContext;
	private final OlapBuilderContext builderContext;

	public S_BuildSchemaContextRef(String clientUUID,
			S_BuildSchemaContextKind kind,
			OlapSchema schema,
			@Nullable Object backup,
			@Nullable Object restore,
			OlapRuntimeContext runtimeContext,
			OlapBuilderContext builderContext) {
		super(schema.getName(), NEXT_UID.getAndIncrement());
		m_clientUUID = clientUUID;
		m_kind = kind;
		m_schema = schema;
		m_backup = backup;
		m_restore = restore;
		this.runtimeContext = runtimeContext;
		this.builderContext = builderContext;
	}

	/**
	 * Either factory may be null for incremental and partition loads, because only the full-load
	 * branch reads them.
	 */
	public S_BuildSchemaContextInitData createObjectInitData(@Nullable IOlapFactListFactory factsColumnListFactory,
			@Nullable S_FactBitmapContainerFactory factsBitmapContainerFactory) {
		S_SchemaDef schemaDef;
		switch (m_kind) {
		case FULL_LOAD: {
			// A full load creates its definition from scratch, so both factories must be present.
			if (factsColumnListFactory == null) {
				throw new RuntimeException("internal error: schema [" + m_schema.getName() + "] missing facts column factory");
			}
			if (factsBitmapContainerFactory == null) {
				throw new RuntimeException("internal error: schema [" + m_schema.getName() + "] missing facts index factory");
			}
			schemaDef = M_SchemaDefFactory.createSchemaDef(m_schema.getClusterRef(), m_schema.getName(),
					m_schema.getDefinitionFactory(), m_schema.getDimensions(), factsColumnListFactory,
					factsBitmapContainerFactory, runtimeContext);
			break;
		}
		case INCREMENTAL_LOAD: {
			// No definition is built here, so the schema must already carry a cluster schema
			// definition.
			if (!m_schema.hasClusterSchemaDef()) {
				throw new RuntimeException(
						"internal error: incr. load [" + m_schema.getName() + "] missing cluster schema definition");
			}
			schemaDef = m_schema.getClusterSchemaDef();
			break;
		}
		case PARTITION_LOAD: {
			// Same requirement as an incremental load: the existing cluster schema definition is
			// reused.
			if (!m_schema.hasClusterSchemaDef()) {
				throw new RuntimeException(
						"internal error: partition load [" + m_schema.getName() + "] missing cluster schema definition");
			}
			schemaDef = m_schema.getClusterSchemaDef();
			break;
		}
		// Reached only if the enum gains a constant without a case above.
		default:
			throw new RuntimeException("internal error: unexpected load kind [" + m_kind + "]");
		}

		return new S_BuildSchemaContextInitData(this, m_clientUUID, schemaDef, m_schema.isMonitoring(), m_kind, m_backup, m_restore, runtimeContext, builderContext);
	}

}
