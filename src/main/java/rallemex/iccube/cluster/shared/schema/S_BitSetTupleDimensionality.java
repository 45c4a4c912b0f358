/*
 * Tracks a set of hierarchies as a bit set indexed by hierarchy position. isIn tests the bit at a
 * member's hierarchy index, and and/union combine sets by copying this one before mutating, so
 * neither operand changes. Intersections that come out empty are returned as the shared ZERO
 * instance.
 */
package rallemex.iccube.cluster.shared.schema;

import rallemex.iccube.olap.index.bitmap.OlapBitSet;

public class S_BitSetTupleDimensionality extends OlapBitSet implements S_TupleDimensionality {
	/**
	 * Shared empty result that and() returns for empty intersections.
	 */
	public static final S_BitSetTupleDimensionality ZERO = new S_BitSetTupleDimensionality();

	private S_BitSetTupleDimensionality(S_BitSetTupleDimensionality clusterTupleDimensionality) {
		super(clusterTupleDimensionality);
	}

	public S_BitSetTupleDimensionality() {
	}

	public S_BitSetTupleDimensionality(long[] words) {
		super(words);
	}

	@Override
	public OlapBitSet asBitSet() {
		return this;
	}

	@Override
	public boolean isIn(S_MemberDef member) {
		return get(member.getHierIdx());
	}

	@Override
	public S_TupleDimensionality and(S_TupleDimensionality that) {
		if (isEmpty() || that.isEmpty()) {
			return ZERO;
		} else {
			S_BitSetTupleDimensionality copy = new S_BitSetTupleDimensionality(this);
			copy.and(that.asBitSet());
			// Two non-empty sets can still intersect to nothing, e.g. bits {1} and {3}, so this is
			// checked after the and.
			if (copy.wordsInUse == 0) {
				return ZERO;
			}
			return copy;
		}
	}

	@Override
	public S_TupleDimensionality union(S_TupleDimensionality that) {
		// An empty side is the identity for union, so the other operand is returned as is, without
		// a copy.
		if (isEmpty()) {
			return that;
		} else if (that.isEmpty()) {
			return this;
		} else {
			S_BitSetTupleDimensionality copy = new S_BitSetTupleDimensionality(this);
			copy.or(that.asBitSet());
			return copy;
		}
	}
}
