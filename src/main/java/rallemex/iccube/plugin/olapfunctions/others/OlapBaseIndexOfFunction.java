/*
 * Shared evaluation for IsIn and IndexOf. doEvalForCluster reads argument 0 as a set and argument
 * 1 as a member, then returns the zero-based position of the member in the set, or -1. For IsIn,
 * argument 0 may also be a dimension, hierarchy or level. The subclass passes forIsIn to choose
 * whether those shortcuts apply; they return 1 for a match rather than a position. Argument 1 may
 * be a member or a one-member tuple; anything else counts as not found rather than as an error.
 */
package rallemex.iccube.plugin.olapfunctions.others;

import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapRegularTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapScalarEntityFunction;

import org.jetbrains.annotations.Nullable;

/**
 * 
 * <p> The base class for 'IsIn' and 'IndexOf' MDX functions that
 * do not return entity.
 * 
 */
public abstract class OlapBaseIndexOfFunction extends OlapScalarEntityFunction {
	/**
	 * Two arguments are required. The switch has only a default branch, so each position keeps the
	 * parent's type.
	 */
	public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2) {
		@Override
		public OlapFunctionArgumentType getType(int pos) {
			switch (pos) {
				default:
					return super.getType(pos);
			}
		}
	};

	public OlapBaseIndexOfFunction(String name) {
		super(name, ARGS);
	}

	/**
	 * Returns an index of 0 or more when the member is found. Returns -1 when it is not found,
	 * when argument 0 is MDX null, or when argument 1 is not a single member. A set that is not a
	 * member set goes through the argument type mismatch error instead.
	 */
	protected int doEvalForCluster(GFContext context, GFFunctionArgs args, boolean forIsIn) {
		// collect arguments
		OlapEntity arg0 = args.getNonMissingArgEntity(context, 0, "member-set");
		// A null container means not found, and argument 1 is never read.
		if (arg0.isMdxNull()) {
			return -1;
		}

		// check for dimension, hierarchy and level call
		if (forIsIn) {
			if (arg0 instanceof OlapDimension) {
				return doEvalForCluster(context, args, (OlapDimension) arg0);
			}
	
			if (arg0 instanceof OlapHierarchy) {
				return doEvalForCluster(context, args, (OlapHierarchy) arg0);
			}
	
			if (arg0 instanceof OlapLevel) {
				return doEvalForCluster(context, args, (OlapLevel) arg0);
			}
		}

		OlapTupleSet<?> tupleSet = args.toSet(context, 0);
		OlapTupleSet<OlapMember> memberSet = tupleSet.asMemberSet();
		// A null from asMemberSet means the set is not made of single members. This is reported as
		// a mismatch, expecting member-set and naming tuple-set as the actual type.
		if (memberSet == null) {
			return args.onFunctionArgTypeMismatchError(context, 0, "member-set", "tuple-set");
		}
		
		OlapMember member = asMemberForCluster(context, args);
		if (member == null) {
			return -1;
		}

		// find the position
		return doEval(memberSet, member);
	}

	/**
	 * Returns null when argument 1 is neither a member nor a tuple, or is a tuple whose member
	 * count is not exactly one.
	 */
	@Nullable
	private OlapMember asMemberForCluster(GFContext context, GFFunctionArgs args) {
		OlapEntity arg1 = args.getNonMissingArgEntity(context, 1, "member");
		
		if (arg1 instanceof OlapMember) {
			return (OlapMember) arg1;
		}

		// if tuple, get the only member from it
		if (arg1 instanceof OlapRegularTuple) {
			OlapRegularTuple tuple = (OlapRegularTuple) arg1;
			if (tuple.getMemberCount() == 1) {
				return tuple.getMember(0);
			}
		}
		
		return null;
	}

	private int doEvalForCluster(GFContext context, GFFunctionArgs args, OlapDimension dimension) {
		OlapMember member = asMemberForCluster(context, args);
		if (member == null) {
			return -1;
		}
		// Membership in a dimension is decided by the member's dimension alone. The result uses 1
		// for true and -1 for false, the same not-found value doEval uses.
		return dimension.equals(member.getDimension()) ? 1 : -1;
	}

	private int doEvalForCluster(GFContext context, GFFunctionArgs args, OlapHierarchy hierarchy) {
		OlapMember member = asMemberForCluster(context, args);
		if (member == null) {
			return -1;
		}
		return hierarchy.equals(member.getHierarchy()) ? 1 : -1;
	}

	private int doEvalForCluster(GFContext context, GFFunctionArgs args, OlapLevel level) {
		OlapMember member = asMemberForCluster(context, args);
		if (member == null) {
			return -1;
		}
		return level.equals(member.getLevel()) ? 1 : -1;
	}

	// eval common for IndexOf and IsIn
	//
	private int doEval(OlapTupleSet<OlapMember> memberSet, OlapMember requestedMember) {
		boolean firstMemberChecked = false;

		int i = 0;
		OlapIterator<OlapMember> members = memberSet.getIterator(false);
		members.reset();

		OlapMember member;
		// next() returning null marks the end of the set and ends the loop.
		while ((member = members.next()) != null) {
			if (!firstMemberChecked) {
				// a set of another hierarchy cannot contain the member: not found, no error
				if (!member.getHierarchy().equals(requestedMember.getHierarchy())) {
					return -1;
				}
				firstMemberChecked = true;
			}
			if (requestedMember.equals(member)) {
				return i;
			}

			// next index
			i++;
		}

		return -1;
	}
}
