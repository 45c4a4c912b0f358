/*
 * Static helper that applies an action to each member of a fact row, plus the related members it
 * should count toward. A member with aggregate-on-ancestors set also passes its parents up the
 * tree to the action, and All or fact-hollow members are skipped. The same walk then runs on the
 * non-base members the builder context links to that member. Any non-leaf member marks its
 * hierarchy's standard rollup as broken.
 */
package rallemex.iccube.olap.facts;

import rallemex.common.collection.CdAction;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.olap.entity.member.OlapMember;

public abstract class OlapFactMemberLineHelper
	{
	/**
	 * The private constructor together with abstract keeps this class from being created or
	 * subclassed outside itself.
	 */
	private OlapFactMemberLineHelper()
		{
		}

	public static void resolveMembersWithAction(OlapBuilderContext context, OlapMember[] members, CdAction<OlapMember> action)
		{
		for (int ii = 0; ii < members.length; ii++)
			{
			OlapMember member = members[ii];

			// Each member decides for itself whether its ancestors also receive the fact.
			boolean aggregateOnAncestors = member.aggrFactsOnAncestors();
			resolveMembersWithAction(context, aggregateOnAncestors, member, action);
			}
		}

	private static void resolveMembersWithAction(OlapBuilderContext context, boolean aggregateOnAncestors, OlapMember member, CdAction<OlapMember> action)
		{
		resolveMemberAndAncestorsWithAction(aggregateOnAncestors, member, action);
		resolveDerivedHierarchiesWithAction(context, member, action);
		}

	private static void resolveMemberAndAncestorsWithAction(boolean aggregateOnAncestors, OlapMember member, CdAction<OlapMember> action)
		{
		// A fact attached above the leaf level means the hierarchy can no longer be rolled up in
		// the standard way.
		if (!member.isLeaf())
			member.getHierarchy().setNotStandardRollupBroken();

		// walks up the parents only when facts are aggregated on ancestors
		while (true)
			{
			if (!member.isFactHollow() && !member.isAll())
				{
				action.apply(member);
				}

			// Without ancestor aggregation the loop ends after the member itself. With it, the
			// loop climbs until getParent returns null.
			member = aggregateOnAncestors ? member.getParent() : null;
			if (member == null)
				return;
			}
		}

	private static void resolveDerivedHierarchiesWithAction(OlapBuilderContext context, OlapMember baseMember, CdAction<OlapMember> action)
		{
		// Each linked non-base member uses its own ancestor-aggregation flag, not the base
		// member's.
		context.forEachNoBaseMembers
		(baseMember, (member) ->
				{
				resolveMemberAndAncestorsWithAction(member.aggrFactsOnAncestors(), member, action);
				}
		);
		}
	}
