/*
 * All member of a non-measures hierarchy used for facts points of view. It has no parent, and its
 * key and key value are both the no-value key singleton. It always exists and reports the one
 * bitmap as its base bitmap. The hierarchy constructor builds a dedicated level of depth -1 and
 * rejects a measures hierarchy. Its name is resolved through the naming context with defaultName
 * as fallback.
 */
package rallemex.iccube.olap.entity.member;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.enums.OlapMemberOrderByType;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.index.bitmap.OlapBitmap;

import org.jetbrains.annotations.Nullable;

/**
 * All Member dedicated to a given Hierarchy but for FACTS Points of View
 */
public class OlapAll4FactMember extends OlapMemberWithChildren {
	private static final String defaultName = "All-M-4Facts-\u2205";
	private static final OlapMemberKey key = OlapNoValueMemberKey.INSTANCE;
	/**
	 * Computed lazily on the first call and shared by all instances; -1 marks "not yet computed".
	 * Concurrent first calls may both compute, storing the same value.
	 */
	private static long SHALLOW_SIZE_OF = -1L;

	/**
	 * Create a member for an already created level
	 */
	public OlapAll4FactMember(OlapLevel level) {
		super(null, level, "All-M-4Facts", key);
	}

	/**
	 * Create a member along with its own level
	 */
	public OlapAll4FactMember(OlapHierarchy hierarchy) {
		// Java requires the this(...) call first, so the measures check only runs after the level
		// and member are built.
		this(new OlapLevel(hierarchy, defaultName, null, -1, OlapMemberOrderByType.NONE, null, true, true, true));

		if (hierarchy.isMeasures()) {
			throw new RuntimeException("internal error: inconsistent all-member for facts setup");
		}
	}

	@Override
	protected long shallowSizeOf() {
		return (SHALLOW_SIZE_OF != -1L) ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
	}

	@Override
	public boolean isMeasure() {
		// Follows the dimension's flag; the level constructor performs no measures check.
		return getDimension().isMeasures();
	}

	@Override
	protected boolean useDataHandler() {
		return false;
	}

	@Nullable
	@Override
	public OlapMember getParent() {
		return null;
	}

	@Override
	protected void setParent(OlapMember parent) {
		// Setting null is accepted while any real parent is rejected, consistent with getParent
		// always returning null.
		if (parent != null) {
			throw new CdShouldNotBeHereProgrammingException();
		}
	}

	@Override
	public String getName(OlapNameContext nameContext) {
		return nameContext.getMemberName(this, defaultName);
	}

	@Override
	public OlapMemberKey getKey() {
		return key;
	}

	@Override
	public Comparable getKeyValue() {
		return key;
	}

	@Override
	public boolean isAll() {
		return true;
	}

	@Override
	public boolean isAllForFacts() {
		return true;
	}

	@Override
	public boolean existAllways() {
		return true;
	}

	@Override
	protected boolean needsBitmapAtOlapMemberLevel(OlapLevel level) {
		return false;
	}

	@Override
	public OlapBitmap getBaseMemberBitmap() {
		// The one bitmap means facts are never restricted by this member.
		return OlapBitmap.getOne();
	}

	@Override
	protected void setBaseMemberBitmap(OlapMember child) {
	}

	@Override
	protected void setFactIndexingMember(OlapBuilderContext context, OlapMember member) {
	}
}
