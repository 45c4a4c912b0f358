/*
 * Wraps an existing member as a category member. It is named after the underlying member's name in
 * the default naming context and copies that member's fact dimensionality. Touch and security
 * lookups are forwarded to the underlying member, and the scope is taken from the parent category
 * member. It has no sub-cube and does not support tuple iteration.
 */
package rallemex.iccube.olap.entity.member;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.context.OlapEngineSessionContext;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchyScope;
import rallemex.iccube.olap.entity.subcube.OlapSubCubeEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;

import org.jetbrains.annotations.Nullable;

public class OlapMemberCategoryMember extends OlapAbstractCategoryMember {
	private static long SHALLOW_SIZE_OF = -1;

	//=====================================================================================================
	// Fields
	//=====================================================================================================

	private final OlapMember underlying;

	//=====================================================================================================
	// Construction
	//=====================================================================================================

	protected OlapMemberCategoryMember(@Nullable OlapEngineSessionContext session, @Nullable OlapEngineRequestContext request,
									   OlapMember parent, OlapMember underlying) {
		// The name is fixed at construction from DEFAULT_VALUES, so later naming contexts do not
		// change it.
		super(session, request, parent, underlying.getName(OlapNameContext.DEFAULT_VALUES));
		this.underlying = underlying;
		// Fact dimensionality is copied from the underlying member.
		setFactDimensionality(underlying);
	}

	@Override protected long shallowSizeOf() {
		return SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
	}

	@Override public OlapHierarchyScope getScope() {
		// The parent must be a category member: any other type throws ClassCastException, and a
		// null parent throws NullPointerException.
		OlapAbstractCategoryMember parent = (OlapAbstractCategoryMember) getParent();
		return parent.getScope();
	}

	//=====================================================================================================
	// Underlying delegation
	//=====================================================================================================

	@Override public boolean isUnderlyingMember() {
		return true;
	}
	@Override public OlapMember getUnderlyingMember() {
		return underlying;
	}

	@Override public OlapIterator<? extends OlapTuple> getTupleIterator() {
		// Tuple iteration is not supported on this member and always throws.
		throw new CdShouldNotBeHereProgrammingException();
	}

	@Override @Nullable public OlapSubCubeEntity getSubCube() {
		return null;
	}

	@Override public void touch() {
		underlying.touch();
	}

	/**
	 * Security checks are evaluated against the underlying member rather than this wrapper.
	 */
	@Override public OlapMember getMemberForSecurity() {
		return underlying;
	}
}
