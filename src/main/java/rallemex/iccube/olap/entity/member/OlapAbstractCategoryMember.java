/*
 * Base class for calculated category members built over existing members or tuples. Each instance
 * takes a sequential cache id from a static atomic counter and keeps the optional session and
 * request contexts it was created with. It also accumulates the set of dimensions touched by its
 * underlying facts. The name-based constructor places the member one level below its parent,
 * creating and adding that level to the hierarchy when it is missing. setFactDimensionality fills
 * the facts dimensionality, resetFactDimensionality empties it, and isIn4Facts tests against it.
 * createChild builds the children that carry the same session and request.
 */
package rallemex.iccube.olap.entity.member;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.enums.OlapMemberOrderByType;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.context.OlapEngineSessionContext;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.dimension.OlapDimensionality;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchyScope;
import rallemex.iccube.olap.entity.level.IOlapLevelNameFactory;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.subcube.OlapSubCubeEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.index.bitmap.OlapBitmap;

import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.Nullable;

/**
 * calculated category member (category member based on existing members e.g. using SET set definition, underlying member X/set of members, ...)
 */
public abstract class OlapAbstractCategoryMember extends OlapMemberWithChildren {

	/* MEMBERS */

	private static final AtomicLong NEXT_CACHE_ID = new AtomicLong(0);
	/**
	 * Ids come from the shared atomic counter, so members built concurrently still get distinct
	 * values within one run; the id is exposed by getCacheId and appended in toString.
	 */
	private final long cacheId = NEXT_CACHE_ID.getAndIncrement();
	/**
	 * Only grows through setFactDimensionality until resetFactDimensionality clears it; isIn4Facts
	 * reads it.
	 */
	private final OlapDimensionality factsDimensionality = new OlapDimensionality();
	@Nullable
	private final OlapEngineSessionContext session;
	@Nullable
	private final OlapEngineRequestContext request;

	/* CONSTRUCTORS */

	/**
	 * Member placed on the level below its parent (created if missing)
	 */
	protected OlapAbstractCategoryMember(@Nullable OlapEngineSessionContext session, @Nullable OlapEngineRequestContext request, OlapMember parent, String name) {
		// The level is resolved while evaluating the super arguments, so it exists before the
		// parent constructor runs; the first argument and the key are passed as null.
		super(null, getOrCreateLevel(parent), parent, name, null);

		this.session = session;
		this.request = request;
	}

	/**
	 * Member placed on the given level
	 */
	protected OlapAbstractCategoryMember(@Nullable OlapEngineSessionContext session, @Nullable OlapEngineRequestContext request, OlapMember parent, OlapLevel level) {
		super(null, level, parent, null, null);

		this.session = session;
		this.request = request;
	}

	/* STATIC METHODS */

	private static OlapLevel getOrCreateLevel(OlapMember parent) {
		// Locking on the parent's dimension serialises level creation, so two children created at
		// once under the same parent level get a single new level instead of adding two.
		synchronized (parent.getDimension()) {
            OlapLevel parentLevel = parent.getLevel();

			// child member level already exists
			if (parentLevel.getNextLevel() != null) {
				// Any existing next level is reused as is, whatever its name or depth.
				return parentLevel.getNextLevel();
			}

			// create level within the hierarchy
			OlapLevel rootLevel = parent.getHierarchy().getFirstLevel();
            // Example: a parent on a level of depth 2 gives the new level depth 3.
            int levelDepth = parentLevel.getDepth() + 1;
            String levelName = createLevelName(rootLevel, levelDepth);

			// level does not exist, create it below the parent level
			OlapLevel newLevel = new OlapLevel(rootLevel.getHierarchy(), levelName, null, levelDepth, OlapMemberOrderByType.NONE, null, true, true, true);
			// The new level is added to the hierarchy of the root level, which is the hierarchy
			// the parent was read from.
			rootLevel.getHierarchy().addLevel(newLevel);

			return newLevel;
		}
	}

	private static String createLevelName(OlapLevel rootLevel, int depth) {
		OlapHierarchy hierarchy = rootLevel.getHierarchy();
		IOlapLevelNameFactory factory = hierarchy.getLevelNameFactory();
		String name;

		// no single level name factory
		if (factory == null) {
			// Example: a root level named "Year" and depth 3 give "Year-3", with the root name
			// read through the default naming context.
			name = rootLevel.getName(OlapNameContext.DEFAULT_VALUES) + "-" + depth;
		}
		// create name from factory
		else {
			// The depth is passed unchanged, so the name's uniqueness within the hierarchy rests
			// on the factory.
			name = factory.createLevelName(depth);
		}

		return name;
	}

	/* METHODS */

	public long getCacheId() {
		return cacheId;
	}

	/**
	 * Reset underlying facts dimensionality
	 */
	public void resetFactDimensionality() {
		// setFactDimensionality only adds, so without this clear a recomputation would keep the
		// dimensions of earlier underlying tuples.
		factsDimensionality.clear();
	}

	public abstract OlapHierarchyScope getScope();

	@Nullable
	public OlapEngineSessionContext getSessionContext() {
		return session;
	}

	@Nullable
	public OlapEngineRequestContext getRequestContext() {
		return request;
	}

	/**
	 * Recursively calculate underlying member dimensions
	 */
	protected void setFactDimensionality(OlapTuple underlying) {

		// Nested category members contribute their own accumulated facts dimensionality as it
		// stands at this moment; plain members contribute their dimension.
		for (int i = 0; i < underlying.getMemberCount(); i++) {
			OlapMember member = underlying.getMember(i);

			if (member instanceof OlapAbstractCategoryMember categoryMember) {
				factsDimensionality.add(categoryMember.factsDimensionality);
			}

			else {
				factsDimensionality.add(member.getDimension());
			}
		}
	}

	protected OlapAbstractCategoryMember createChild(OlapAbstractCategoryMember parent, OlapTuple tuple) {

		// A single member gives an OlapMemberCategoryMember and any other tuple an
		// OlapTupleCategoryMember; both take this member's session and request, not those of the
		// given parent.
		if (tuple instanceof OlapMember member) {
			return new OlapMemberCategoryMember(session, request, parent, member);
		}

		return new OlapTupleCategoryMember(session, request, parent, tuple);
	}

	@Override
	public boolean isIn4Facts(OlapDimensionality dimensionality) {
		// A member counts for the facts when the requested dimensionality intersects the
		// dimensions collected from its underlying tuples.
		return dimensionality.intersects(factsDimensionality);
	}

	@Override
	protected boolean needsBitmapAtOlapMemberLevel(OlapLevel level) {
		return false;
	}

	@Override
	public boolean canNotBeCompacted() {
		return true;
	}

	@Nullable
	@Override
	public OlapBitmap getBaseMemberBitmap() {
		// The member is not restricted by a bitmap of its own, so the one bitmap is returned.
		return OlapBitmap.getOne();
	}

	@Override
	protected void setBaseMemberBitmap(OlapMember child) {
		// category member only on 'exist' qualification
	}

	@Nullable
	@Override
	public OlapBitmap getBaseMemberBitmap4Exist() {
		// Under exist qualification the parent's base bitmap applies; a member without a parent
		// falls back to the one bitmap.
		OlapMember parent = getParent();
		if (parent != null) {
			return parent.getBaseMemberBitmap();
		}
		return OlapBitmap.getOne();
	}

	@Override
	protected void setFactIndexingMember(OlapBuilderContext context, OlapMember member) {
	}

	@Override
	public boolean isCategoryMember() {
		return true;
	}

	public boolean isUnderlyingMember() {
		return false;
	}

	public OlapMember getUnderlyingMember() {
		// Throws for any instance that does not override it, consistent with isUnderlyingMember
		// returning false here.
		throw new CdShouldNotBeHereProgrammingException();
	}

	@Nullable
	public OlapIterator<? extends OlapTuple> getTupleIterator() {
		return null;
	}

	@Nullable
	public OlapSubCubeEntity getSubCube() {
		return null;
	}

	@Override
	public boolean isOtherCategory() {
		return false;
	}

	@Override
	public String toString() {
		// The cache id tells apart category members that print with the same base text.
		return super.toString() + " [category] [cache-id:" + cacheId + "]";
	}
}
