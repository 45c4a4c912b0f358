/*
 * Static equality, hashing and string helpers that work through getMemberCount and getMember.
 * equals and hashCode are positional and consistent with each other. sameCell instead matches
 * members by hierarchy, so member order does not matter there.
 */
package rallemex.iccube.olap.entity.tuple;

import rallemex.iccube.olap.component.naming.ONames;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

public abstract class OlapTupleHelper {

	/**
	 * KO tuples never match. For example, (A.x, B.y) and (B.y, A.x) are the same cell even though
	 * equals returns false, because each left member is looked up in the right tuple by its
	 * hierarchy. A single-member pair falls back to equals.
	 */
	public static boolean sameCell(IOlapTuple left, IOlapTuple right) {
		if (left.isKO() || right.isKO()) {
			return false;
		}
		int lCount = left.getMemberCount();
		int rCount = right.getMemberCount();
		if (lCount != rCount) {
			return false;
		}
		if (lCount == 1) {
			return left.equals(right);
		}
		OlapTupleDimensionality lDim = left.getTupleDimensionality();
		OlapTupleDimensionality rDim = right.getTupleDimensionality();
		// Equal dimensionality here, with equal counts, is what the per-hierarchy lookup below
		// relies on.
		if (!lDim.equals_(rDim)) {
			return false;
		}
		for (int ii = 0; ii < lCount; ii++) {
			OlapMember lMember = left.getMember(ii);
			OlapHierarchy lMemberHierarchy = lMember.getHierarchy();
			int rMemberIdx = right.getMemberPos(lMemberHierarchy);
			if (rMemberIdx == -1) {
				return false;
			}
			OlapMember rMember = right.getMember(rMemberIdx);
			if (!lMember.equals(rMember)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Positional comparison: the same members in a different order are not equal.
	 */
	public static boolean equals(IOlapTuple left, IOlapTuple right) {
		int leftMembersCount = left.getMemberCount();
		if (leftMembersCount != right.getMemberCount()) {
			return false;
		}
		for (int tidx = 0; tidx < leftMembersCount; tidx++) {
			if (!left.getMember(tidx).equals(right.getMember(tidx))) {
				return false;
			}
		}
		return true;
	}

	public static int hashCode(IOlapTuple tuple) {
		int hash = 1;
		int membersCount = tuple.getMemberCount();
		for (int idx = 0; idx < membersCount; idx++) {
			OlapMember member = tuple.getMember(idx);
			// Uses the same 31-multiplier scheme as List.hashCode, so order affects the hash just
			// as it does in equals.
			hash = 31 * hash + member.hashCode();
		}
		return hash;
	}

	public static String toDimensionalityString(OlapNameContext nameContext, IOlapTuple tuple) {
		StringBuilder sb = new StringBuilder();
		for (int idx = 0; idx < tuple.getMemberCount(); idx++) {
			OlapMember member = tuple.getMember(idx);
			if (sb.length() > 1) {
				sb.append(",");
			}
			sb.append(member.getHierarchy().getUniqueName(nameContext));
		}
		return sb.toString();
	}

	/**
	 * The builder starts with "(", so a length above 1 means a member is already written and a
	 * comma is needed. All members get their hierarchy's log name and a dot as a prefix, and each
	 * key follows in angle brackets.
	 */
	public static String toString(IOlapMembers tuple) {
		StringBuilder sb = new StringBuilder();
		sb.append("(");
		int membersCount = tuple.getMemberCount();
		for (int idx = 0; idx < membersCount; idx++) {
			OlapMember member = tuple.getMember(idx);
			if (sb.length() > 1) {
				sb.append(",");
			}
			if (member.isAll()) {
				sb.append(ONames.name4Log(member.getHierarchy()));
				sb.append(".");
			}
			sb.append(ONames.name4Log(member));
			sb.append("<").append(member.getKey()).append(">");
		}
		sb.append(")");
		return sb.toString();
	}

	/**
	 * Member names are joined by commas with no surrounding parentheses.
	 */
	public static String toTidyCellsColumnName(IOlapMembers tuple) {
		StringBuilder sb = new StringBuilder();
		int membersCount = tuple.getMemberCount();
		for (int idx = 0; idx < membersCount; idx++) {
			OlapMember member = tuple.getMember(idx);
			if (idx > 0) {
				sb.append(",");
			}
			sb.append(member.getNameX());
		}
		return sb.toString();
	}

}
