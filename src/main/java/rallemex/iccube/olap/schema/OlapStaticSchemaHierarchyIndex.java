/*
 * Keeps a hierarchy's integer position together with the tuple dimensionality built from it by
 * OlapTupleDimensionalityFactory, rebuilding the dimensionality whenever either reset method
 * changes the value.
 */
package rallemex.iccube.olap.schema;

import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityFactory;

public class OlapStaticSchemaHierarchyIndex extends OlapSchemaHierarchyIndex {
	private final OlapHierarchy hierarchy;

	private volatile int value;
	private volatile OlapTupleDimensionality dimensionality;

	public OlapStaticSchemaHierarchyIndex(OlapHierarchy hierarchy, int value) {
		this.hierarchy = hierarchy;
		this.value = value;
		this.dimensionality = OlapTupleDimensionalityFactory.createForHierarchy(value);
	}

	@Override
	public void resetForDynamicHierarchy(int index) {
		// Sets the index outright, unlike resetForSchema, which adds to the current value.
		this.value = index;
		this.dimensionality = OlapTupleDimensionalityFactory.createForHierarchy(value);
	}

	@Override
	public void resetForSchema(OlapSchema schema, int nextHierarchyIndexOffset) {
		// Adds the offset to the current value instead of replacing it: value 3 with offset 10
		// becomes 13, and repeating the call with 10 gives 23.
		value += nextHierarchyIndexOffset;
		this.dimensionality = OlapTupleDimensionalityFactory.createForHierarchy(value);
	}

	@Override
	public int getValue() {
		return value;
	}

	@Override
	public OlapTupleDimensionality getDimensionality() {
		return dimensionality;
	}
}
