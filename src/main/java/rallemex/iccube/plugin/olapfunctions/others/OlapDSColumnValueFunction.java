/*
 * Computes dsColumnValue: for a member and a hierarchy, it joins with ", " the captions of the
 * hierarchy's members that are related to the member. When the member's hierarchy has a
 * one-relation with the target hierarchy, the single attribute member is used directly. Otherwise
 * every member of the target hierarchy's last level that passes the context's member filter is
 * tested with an exist calculator. Both paths also check the context's tuple filter through the
 * tupleExists predicate. Missing arguments, rejected members or no matches all produce the empty
 * result from asEmpty.
 */
package rallemex.iccube.plugin.olapfunctions.others;

import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapStringEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.OlapTupleFactory;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.eval.filter.dimension.OlapTupleFilter;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapScalarEntityFunction;
import rallemex.iccube.olap.util.IOlapExistCalculator;
import rallemex.iccube.olap.util.OlapExistCalculator;

import java.util.function.BiPredicate;

/**
 * 
 * <p> dsColumnValue(member, hierarchy) function. Returns the captions of the members of the
 * hierarchy related to the member, separated by commas.
 * 
 */
public class OlapDSColumnValueFunction extends OlapScalarEntityFunction {
    public static final String NAME = "dsColumnValue";
	public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2);

	public OlapDSColumnValueFunction() {
		super(NAME, ARGS);
	}

	@Override
	public OlapScalarEntity evalForCluster(final GFContext context, final GFFunctionArgs args) {
		OlapMember member = args.toMember(context, 0, true);
		OlapHierarchy hierarchy = args.toHierarchy(context, 1, true);
		OlapMemberFilter memberFilter = context.getMemberFilter();
		OlapTupleFilter tupleFilter = context.getMemberTupleFilter();

		// If either argument is null, evaluation skips to the empty result at the end.
		if ((member != null) && (hierarchy != null)) {
			// This dimensionality covers both the member and the target hierarchy. It is used to
			// build the two-member tuples that are checked against the tuple filter.
			final OlapTupleDimensionality dimensionality =
					member.getTupleDimensionality()
					.or(hierarchy.getTupleDimensionality());
			// Without a tuple filter every pair passes. With one, the tuple is built from the
			// function's member and the predicate's second argument, and the filter decides.
			BiPredicate<OlapMember, OlapMember> tupleExists =
					(OlapMember member1, OlapMember member2) -> {
						if (tupleFilter == null) {
							return true;
						}
						OlapTuple tuple =
								OlapTupleFactory.instance(dimensionality, new OlapMember[] { member, member2 });
						return tupleFilter.isAccepting(tuple);
					};
					
			// Fast path: the related member comes straight from getAttributeMember, so the level
			// is not scanned.
			if (member.getHierarchy().hasOneRelationWithBase(hierarchy)) {
				OlapMember attributeMember = member.getAttributeMember(hierarchy);
				// An empty result is returned when the member has no attribute or the member
				// filter rejects the attribute member.
				if (attributeMember == null || memberFilter != null && !memberFilter.isAccepting(attributeMember)) {
					return asEmpty();
				}
				if (!tupleExists.test(member, attributeMember)) {
					return asEmpty();
				}

				String caption = getCaption(context, attributeMember);
				return new OlapStringEntity(caption);
			}
			
			// Slow path: every member of the hierarchy's last level is a candidate, after the
			// member filter has been applied.
			OlapLevel lastLevel = hierarchy.getLastLevel();

			OlapIterator<OlapMember> iter = lastLevel.getMembers(memberFilter).getIterator(false);
			IOlapExistCalculator calculator = null;
			StringBuilder captionsAsString = new StringBuilder();
			iter.reset();
			OlapMember levelMember;
			while ((levelMember = iter.next()) != null) {
				// The exist calculator is created from the first level member and reused for all
				// later ones. If the level is empty, none is created.
				calculator = (calculator == null) ? OlapExistCalculator.create(member, levelMember) : calculator;

				if (calculator.exists(member, levelMember) && tupleExists.test(member, levelMember)) {
					// A separator goes before every caption except the first, so captions A, B and
					// C give "A, B, C".
					captionsAsString.append(
							(captionsAsString.length() == 0) ? "" : ", ");
					captionsAsString.append(getCaption(context, levelMember));
				}
			}

			// When nothing matches, the result is the empty entity rather than an empty string.
			if (captionsAsString.length() == 0) {
				return asEmpty();
			}
			return new OlapStringEntity(captionsAsString.toString());
		}
		
		return asEmpty();
	}
	
    /**
     * The caption is resolved with the context's locale and name context.
     */
    private static String getCaption(final GFContext context, OlapMember levelMember) {
    	return levelMember.getCaption(context.getLocale(), context.getNameContext());
    }
}
