/*
 * Keeps in final fields the values needed to set up a fact build context: full-load stats, the
 * references to the schema build context, this fact context, the cube and the measure group, and
 * the row aggregation type. S_BuildFactContextRef.createObjectInitData fills it from a builder
 * fact context, and the class only stores and returns these values.
 */
package rallemex.iccube.cluster.shared.schema;

import rallemex.iccube.enums.OlapFactRowAggregationType;
import rallemex.iccube.olap.schema.stats.OlapSchemaFactsBuilderStats;

import org.jetbrains.annotations.Nullable;

public class S_BuildFactContextInitData {
	/**
	 * May be null.
	 */
	@Nullable
	private final OlapSchemaFactsBuilderStats stats;
	private final S_BuildSchemaContextRef buildSchemaContextRef;
	private final S_BuildFactContextRef ref;
	private final S_CubeRef cubeRef;
	private final S_MeasureGroupRef measureGroupRef;
	private final OlapFactRowAggregationType rowAggregationType;

	public S_BuildFactContextInitData(@Nullable OlapSchemaFactsBuilderStats stats, S_BuildSchemaContextRef buildSchemaContextRef,
			S_BuildFactContextRef ref, S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef, OlapFactRowAggregationType rowAggregationType) {
		this.stats = stats;
		this.buildSchemaContextRef = buildSchemaContextRef;
		this.ref = ref;
		this.cubeRef = cubeRef;
		this.measureGroupRef = measureGroupRef;
		this.rowAggregationType = rowAggregationType;
	}

	/**
	 * Returns the stats given to the constructor, which may be null.
	 */
	@Nullable
	public OlapSchemaFactsBuilderStats getFullLoadStats() {
		return stats;
	}

	public S_BuildSchemaContextRef getBuildSchemaContextRef() {
		return buildSchemaContextRef;
	}

	public S_BuildFactContextRef getRef() {
		return ref;
	}

	public S_CubeRef getCubeRef() {
		return cubeRef;
	}

	public S_MeasureGroupRef getMeasureGroupRef() {
		return measureGroupRef;
	}

	public OlapFactRowAggregationType getRowAggregationType() {
		return rowAggregationType;
	}
}
