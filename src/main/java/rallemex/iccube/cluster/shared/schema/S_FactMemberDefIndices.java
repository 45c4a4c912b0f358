/*
 * Callback receiving one fact member's type, base hierarchy, hierarchy and member indices, and
 * optional category info.
 */
package rallemex.iccube.cluster.shared.schema;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface S_FactMemberDefIndices {
	void apply(S_MemberDefType fMemberType, int fMemberBaseHierIdx, int fMemberHierIdx, int fMemberIdx,
			@Nullable S_FactMemberInfo fMemberInfo);
}
