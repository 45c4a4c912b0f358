/*
 * Keeps the scope and cache id of a fact member that is a category, so later code can use them
 * without the member object.
 */
package rallemex.iccube.cluster.shared.schema;

import rallemex.iccube.olap.entity.hierarchy.OlapHierarchyScope;
import rallemex.iccube.olap.entity.member.OlapAbstractCategoryMember;
import rallemex.iccube.olap.entity.member.OlapMember;

import org.jetbrains.annotations.Nullable;

public class S_FactMemberInfo {
	public final OlapHierarchyScope scope;
	public final long cacheId;

	public S_FactMemberInfo(OlapHierarchyScope scope, long cacheId) {
		this.scope = scope;
		this.cacheId = cacheId;
	}

	@Nullable
	static public S_FactMemberInfo setup(S_MemberDefType fMemberType, OlapMember fMember) {
		if (fMember instanceof OlapAbstractCategoryMember) {
			OlapAbstractCategoryMember category = (OlapAbstractCategoryMember) fMember;
			OlapHierarchyScope scope = category.getScope();
			long cacheId = category.getCacheId();
			return new S_FactMemberInfo(scope, cacheId);
		} else {
			return null;
		}
	}

	@Override
	public String toString() {
		// Prints the scope followed by the cache id in brackets.
		return scope + " [cache-id:" + cacheId + "]";
	}
}
