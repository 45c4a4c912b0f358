/*
 * Turns a role's default members into member definitions plus a bit set of the hierarchies the
 * defaults cover. create returns null when the role has no defaults. addDefaults then passes to a
 * callback each default member that a given tuple dimensionality does not report as in, so only
 * the missing defaults are applied.
 */
package rallemex.iccube.cluster.shared.schema;

import rallemex.iccube.authorizationx.permissions.schema.OlapRoleDefaultMembers;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

public class S_DefaultsDef {
	private final S_BitSetTupleDimensionality dimensionality;
	private final List<S_MemberDef> defaults;

	private S_DefaultsDef(S_BitSetTupleDimensionality dimensionality, List<S_MemberDef> defaults) {
		this.dimensionality = dimensionality;
		this.defaults = defaults;
	}

	@Nullable
	static public S_DefaultsDef create(OlapRoleDefaultMembers defaults) {
		// Both null and empty input give null, so callers test for null instead of for an empty
		// list.
		if (defaults != null && !defaults.isEmpty()) {
			S_BitSetTupleDimensionality dimensionality = new S_BitSetTupleDimensionality();
			List<S_MemberDef> defaults_ = new ArrayList<>();
			for (int ii = 0; ii < defaults.size(); ii++) {
				OlapHierarchy dHierarchy = defaults.getHierarchy(ii);
				OlapMember dMember = defaults.getMember(ii);
				// The bit is set even when the member is null, e.g. entries (h2, m) and (h5, null)
				// set bits 2 and 5 but keep one member.
				dimensionality.set(dHierarchy.getTupleDimensionalityIndex());
				if (dMember != null) {
					defaults_.add(new S_MemberDef(dMember));
				}
			}
			return new S_DefaultsDef(dimensionality, defaults_);
		} else {
			return null;
		}
	}

	public S_BitSetTupleDimensionality getTupleDimensionality() {
		return dimensionality;
	}

	public List<S_MemberDef> getMembers() {
		return defaults;
	}

	public void addDefaults(OlapTupleDimensionality tupleDimensionality, Consumer<S_MemberDef> onDefaultMemberF) {
		for (int i = 0; i < defaults.size(); i++) {
			S_MemberDef s_memberDef = defaults.get(i);
			// Members the tuple dimensionality already reports as in are skipped, so the callback
			// gets only the missing defaults.
			if (!tupleDimensionality.isIn(s_memberDef)) {
				onDefaultMemberF.accept(s_memberDef);
			}
		}
	}
}
