package rallemex.iccube.cluster.shared.schema;

import rallemex.iccube.builder.type.DistinctCountOptimType;
import rallemex.iccube.cluster.node.schema.N_BuildSchemaContext;
import rallemex.iccube.cluster.shared.facts.bitmap.S_FactBitmapContainerFactory;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Cluster-side definition of a schema: its dimensions and hierarchies, indexed by tuple
 * dimensionality index, its cubes, and the factories used to store the facts.
 */
public class S_SchemaDef {
	private final S_SchemaRef ref;
	private final String name;
	private final boolean incrLoadActive;
	private final boolean factPartitioningActive;
	private final DistinctCountOptimType distinctCountOptimType;
	private final IOlapFactListFactory factsColumnListFactory;
	private final S_FactBitmapContainerFactory factsBitmapContainerFactory;

	private final Map<Integer, S_HierarchyDef> hierarchies = new HashMap<>();
	private final Map<S_CubeRef, S_CubeDef> cubes = new HashMap<>();
	/**
	 * Not final, because the setter replaces it whole; until then it is empty, so every hierarchy
	 * reads as base.
	 */
	private Map<Integer, Integer> hierarchyIndexToBaseHierarchyIndices = new HashMap<>();
	/**
	 * Zero until a dimension is added.
	 */
	private int indexingHierarchyArraySize;

	/**
	 * Reverse links are not built on this side (each measure group gets an empty reverse-index
	 * set), so the flag is not kept.
	 */
	public S_SchemaDef(S_SchemaRef ref, String name, boolean incrLoadActive, boolean factPartitioningActive,
			DistinctCountOptimType distinctCountOptimType, IOlapFactListFactory factsColumnListFactory,
			S_FactBitmapContainerFactory factsBitmapContainerFactory, boolean enableReverseLink) {
		this.ref = ref;
		this.name = name;
		this.incrLoadActive = incrLoadActive;
		this.factPartitioningActive = factPartitioningActive;
		this.distinctCountOptimType = distinctCountOptimType;
		this.factsColumnListFactory = factsColumnListFactory;
		this.factsBitmapContainerFactory = factsBitmapContainerFactory;
	}

	public S_SchemaRef getRef() {
		return ref;
	}

	public String getName() {
		return name;
	}

	public boolean isIncrLoadActive() {
		return incrLoadActive;
	}

	public boolean isFactPartitioningActive() {
		return factPartitioningActive;
	}

	public DistinctCountOptimType getDistinctCountOptimType() {
		return distinctCountOptimType;
	}

	public IOlapFactListFactory getFactsColumnListFactory() {
		return factsColumnListFactory;
	}

	public S_FactBitmapContainerFactory getFactsBitmapContainerFactory() {
		return factsBitmapContainerFactory;
	}

	/**
	 * The per-hierarchy arrays are sized from the largest tuple dimensionality index seen so far.
	 */
	public void addDimension(S_DimensionDef dimension) {
		for (S_HierarchyDef hierarchy : dimension.getHierarchies()) {
			int index = hierarchy.getTupleDimensionalityIndex();
			// A repeated index replaces the earlier hierarchy.
			hierarchies.put(index, hierarchy);
			// For example, indices 0, 3 and 1 give size 4; index 2 then has no hierarchy and
			// lookupHierarchy returns null.
			indexingHierarchyArraySize = Math.max(indexingHierarchyArraySize, index + 1);
		}
	}

	/**
	 * Length of the arrays indexed by tuple dimensionality index, that is the largest index plus one.
	 */
	public int getIndexingHierarchyArraySize() {
		return indexingHierarchyArraySize;
	}

	@Nullable
	public S_HierarchyDef lookupHierarchy(int tupleDimensionalityIndex) {
		return hierarchies.get(tupleDimensionalityIndex);
	}

	public void setHierarchyIndexToBaseHierarchyIndices(Map<Integer, Integer> hierarchyIndexToBaseHierarchyIndices) {
		// Kept as given, not copied, so later changes by the caller are seen here.
		this.hierarchyIndexToBaseHierarchyIndices = hierarchyIndexToBaseHierarchyIndices;
	}

	/**
	 * Null for a base hierarchy, which has no entry.
	 */
	@Nullable
	public Integer getBaseHierarchyIndex(int hierarchyIndex) {
		return hierarchyIndexToBaseHierarchyIndices.get(hierarchyIndex);
	}

	/**
	 * Applies the new member counts of an incremental load to the hierarchies; an unknown
	 * hierarchy is an internal error.
	 */
	public void resizeDimension(N_BuildSchemaContext context, S_IncrLoadDimensionUpdateDef update) {
		// Updates are applied in order; a missing hierarchy stops the loop and leaves the earlier
		// ones already resized.
		for (int ii = 0; ii < update.size(); ii++) {
			int hierarchyIdx = update.getHierarchyIdx(ii);
			S_HierarchyDef hierarchy = lookupHierarchy(hierarchyIdx);
			if (hierarchy == null) {
				throw new RuntimeException("internal error: [" + name + "] missing hierarchy [" + hierarchyIdx + "]");
			}
			hierarchy.resize(context, update.getHierarchyMaxMemberIndex(ii));
		}
	}

	public void addCube(S_CubeDef cube) {
		// Keyed by ref: a cube with the same ref replaces the earlier one.
		cubes.put(cube.getRef(), cube);
	}

	public Collection<S_CubeDef> getAllCubes() {
		// A live view of the map, not a copy.
		return cubes.values();
	}

	/**
	 * A ref already bound to its cube wins over the map; a miss throws.
	 */
	public S_CubeDef resolveCube(S_CubeRef ref) {
		// A bound ref skips the map, so its cube is found even if it was never added.
		Object referenced = ref.getReferenced();
		if (referenced != null) {
			return (S_CubeDef) referenced;
		}
		S_CubeDef cube = cubes.get(ref);
		if (cube == null) {
			throw new RuntimeException("internal error: [" + name + "] missing cube [" + ref + "]");
		}
		return cube;
	}

	public S_CubeDef resolveCube(String cubeName) {
		// Linear scan with exact-case names; if two cubes share a name, the one the HashMap yields
		// first is returned.
		for (S_CubeDef cube : cubes.values()) {
			if (cube.getName().equals(cubeName)) {
				return cube;
			}
		}
		throw new RuntimeException("internal error: [" + name + "] missing cube [" + cubeName + "]");
	}
}
