/*
 * Listener that accumulates cache usage counts under a name, two flags and a type label for
 * reporting. Each callback adds to its running total rather than replacing it, so repeated
 * completions of the same cache sum up. merge then adds one array of stats into another, index by
 * index.
 */
package rallemex.common.cache;

import org.jetbrains.annotations.Nullable;

public class CdLRUCacheStats implements CdLRUCacheListener {

	private final String name;
	private final boolean withBridge;
	private final boolean withLT;
	private long resolveMemberNil;
	private long resolveMemberPrevHit;
	private long resolveMemberCacheHit;
	private long resolveMemberCacheMiss;
	private String typeInfo = "";

	public CdLRUCacheStats (final String name, final boolean withBridge, final boolean withLT) {
		this.name = name;
		this.withBridge = withBridge;
		this.withLT = withLT;
	}


	/**
	 * With a null to, the result is a new array holding the same objects as from, so later merges
	 * add into those objects. Otherwise to[i] gains the counts of from[i]; from must be at least
	 * as long as to, and names, flags and type labels are not merged.
	 */
	public static CdLRUCacheStats[] merge (@Nullable CdLRUCacheStats[] to, final CdLRUCacheStats[] from) {
		if(to == null) {
			to = new CdLRUCacheStats[from.length];
			System.arraycopy(from, 0, to, 0, to.length);
			return to;
		}

		for(int ii = 0; ii < to.length; ii++) {
			final CdLRUCacheStats totalStats = to[ii];
			final CdLRUCacheStats fromStats = from[ii];

			totalStats.resolveMemberNil += fromStats.resolveMemberNil;
			totalStats.resolveMemberPrevHit += fromStats.resolveMemberPrevHit;
			totalStats.resolveMemberCacheHit += fromStats.resolveMemberCacheHit;
			totalStats.resolveMemberCacheMiss += fromStats.resolveMemberCacheMiss;
		}
		return to;
	}

	public String getName() {
		return name;
	}

	public boolean isWithBridge() {
		return withBridge;
	}

	public boolean isWithLT() {
		return withLT;
	}

	public String getTypeInfo() {
		return typeInfo;
	}

	/**
	 * Returns this so the label can be set in the same expression as construction.
	 */
	public CdLRUCacheStats withTypeInfo(final String typeInfo) {
		this.typeInfo = typeInfo;
		return this;
	}

	@Override
	public void onNil(final long nil) {
		resolveMemberNil += nil;
	}

	@Override
	public void onPrevHit(final long hit) {
		resolveMemberPrevHit += hit;
	}

	@Override
	public void onHit(final long hit) {
		resolveMemberCacheHit += hit;
	}

	@Override
	public void onMiss(final long miss) {
		resolveMemberCacheMiss += miss;
	}

	public long getResolveMemberNil() {
		return resolveMemberNil;
	}

	public long getResolveMemberPrevHit() {
		return resolveMemberPrevHit;
	}

	public long getResolveMemberCacheHit() {
		return resolveMemberCacheHit;
	}

	public long getResolveMemberCacheMiss() {
		return resolveMemberCacheMiss;
	}
}
