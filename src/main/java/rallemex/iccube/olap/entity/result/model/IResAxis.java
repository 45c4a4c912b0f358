/*
 * Read-only view of one result axis: its name, requested properties and their values per member,
 * and its tuples.
 */
package rallemex.iccube.olap.entity.result.model;

import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.properties.member.OlapMemberPropertyValues;
import rallemex.iccube.olap.entity.result.OlapResAxisName;
import rallemex.iccube.olap.entity.result.OlapResScopedDimensionProperty;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public interface IResAxis {
	OlapResAxisName getName();

	List<OlapResScopedDimensionProperty> getRequestedProperties();

	Map<OlapMember, OlapMemberPropertyValues> getPropertyValues();

	/**
	 * Null is allowed, for example for an axis with no tuple to return.
	 */
	@Nullable
	IResTuple getAnyTuple();

	int getTupleCount();

	List<? extends IResTuple> getTuples();

	/**
	 * Pairs a member with an int reported as its relative depth.
	 */
	interface MemberAccessor {
		IResMember getMember();

		int getRelativeDepth();
	}
}
