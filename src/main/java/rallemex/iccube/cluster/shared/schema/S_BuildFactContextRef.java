/*
 * Refers to a fact build context by a debug label taken from that context and an id from a static
 * counter shared by all instances. createObjectInitData reads the schema build context ref, cube,
 * measure group, stats and aggregation type from the wrapped context and bundles them, with this
 * ref, into S_BuildFactContextInitData.
 */
package rallemex.iccube.cluster.shared.schema;

import rallemex.iccube.builder.model.builders.facts.OlapBuilderFactContext;
import rallemex.iccube.cluster.shared.common.S_ContextRef;
import rallemex.iccube.enums.OlapFactRowAggregationType;

import java.util.concurrent.atomic.AtomicLong;

public class S_BuildFactContextRef extends S_ContextRef {
	/**
	 * Atomic, so refs created concurrently never share an id; the first id is 0.
	 */
	private static final AtomicLong NEXT_UID = new AtomicLong(0);
	private final OlapBuilderFactContext m_factBuilderContext;

	public S_BuildFactContextRef(OlapBuilderFactContext context) {
		super(context.__debug(), NEXT_UID.getAndIncrement());
		m_factBuilderContext = context;
	}

	public S_BuildFactContextInitData createObjectInitData() {
		S_BuildSchemaContextRef buildSchemaContextRef = m_factBuilderContext.getClusterBuildContextRef();
		S_CubeRef cubeRef = m_factBuilderContext.getCubeRef();
		S_MeasureGroupRef measureGroupRef = m_factBuilderContext.getMeasureGroupRef();
		OlapFactRowAggregationType rowAggregationType = m_factBuilderContext.getRowAggregationType();
		S_BuildFactContextInitData initData = new S_BuildFactContextInitData(m_factBuilderContext.getFullLoadStats(), buildSchemaContextRef, this, cubeRef, measureGroupRef, rowAggregationType);
		return initData;
	}
}
