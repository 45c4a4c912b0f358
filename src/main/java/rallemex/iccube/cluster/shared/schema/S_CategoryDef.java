/*
 * Copies the values later code needs out of a category member when built: scope, hierarchy and
 * member indices, cache id, and the given sub-cube. Callers then read plain values through
 * getters.
 */
package rallemex.iccube.cluster.shared.schema;

import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchyScope;
import rallemex.iccube.olap.entity.member.OlapAbstractCategoryMember;

public class S_CategoryDef {
	public final String __debug_NAME;
	private final OlapHierarchyScope scope;
	private final int hIdx;
	private final int baseHIdx;
	private final int mIdx;
	private final long cacheId;
	private final S_FactSubCube subCube;

	public S_CategoryDef(OlapAbstractCategoryMember category, S_FactSubCube subCube) {
		OlapHierarchy hierarchy = category.getHierarchy();

		// toString returns this name, which is set to an empty string here.
		__debug_NAME = "";
		scope = category.getScope();
		OlapDimension dimension = hierarchy.getDimension();
		// -1 when the dimension has no fact indexing; otherwise the tuple dimensionality index of
		// the dimension's base hierarchy.
		baseHIdx = !dimension.isFactIndexing() ? -1 : dimension.getBaseHierarchy().getTupleDimensionalityIndex();
		hIdx = hierarchy.getTupleDimensionalityIndex();
		mIdx = category.getUniqueHierarchyMemberIndex();
		cacheId = category.getCacheId();
		this.subCube = subCube;
	}

	public OlapHierarchyScope getScope() {
		return scope;
	}

	public int getHierarchyIndex() {
		return hIdx;
	}

	public int getBaseHierarchyIndex() {
		return baseHIdx;
	}

	public int getMemberIndex() {
		return mIdx;
	}

	public long getCacheId() {
		return cacheId;
	}

	public S_FactSubCube getSubCube() {
		return subCube;
	}

	@Override
	public String toString() {
		return __debug_NAME;
	}
}
