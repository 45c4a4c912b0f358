/*
 * Builds a flat member set that repeats a single member, or a whole member set, a given number of
 * times. A count of zero or less, or a null or empty input, gives an empty set. The total size is
 * checked against the int range before the array is allocated.
 */
package rallemex.iccube.plugin.olapfunctions.others;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapNonScalarEntityFunction;

import java.util.Arrays;
import java.util.List;

public class OlapReplicateFunction extends OlapNonScalarEntityFunction
{
	public static final String NAME = "Replicate";

	public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2)
	{
		@Override
		public OlapFunctionArgumentType getType(int pos)
		{
			switch (pos)
			{
				case 1:
					return OlapFunctionArgumentType.VALUE;
				default:
					return super.getType(pos);
			}
		}
	};

	public OlapReplicateFunction()
	{
		super(NAME, ARGS);
	}

	@Override
	public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args)
	{
		int times = args.toInteger(context, 1);
		// The count is checked before the first argument is evaluated, so a count of zero or less
		// always gives an empty set.
		if (times <= 0)
			return OlapSetFactory.empty();

		// For a single member, the array is filled with that same member, once per repetition.
		OlapMember member = args.toMemberIfApplicable(context, 0);
		if (member != null)
		{
			if (member.isMdxNull())
				return OlapSetFactory.empty();

			OlapMember[] members = new OlapMember[times];
			Arrays.fill(members, member);
			return OlapSetFactory.instance(members);
		}

		OlapTupleSet<OlapMember> memberSet = args.toMemberSet(context, 0, true);
		// For a set, a null result, an MDX null set or a set with no members gives an empty set.
		if (memberSet == null || memberSet.isMdxNull())
			return OlapSetFactory.empty();
		List<OlapMember> memberList = memberSet.asTupleList().getTuples();
		int listSize = memberList.size();
		if (listSize == 0)
			return OlapSetFactory.empty();

		// Computed as a long so the product cannot overflow int; for example 3 repetitions of 2
		// members gives 6 entries.
		long size = (long)times * listSize;
		if (size > Integer.MAX_VALUE)
			throw new OlapEvaluationException(context, OlapErrorCode.SELECT_EVAL_UNEXPECTED_ERROR,
					"replicate : too many members (" + size + ")");

		OlapMember[] members = new OlapMember[(int)size];
		// Each repetition copies the whole list in order, giving A, B, A, B and so on; for j = 1
		// and i = 0 the index is 1 * 2 + 0 = 2.
		for (int j = 0; j < times; j++)
		{
			for (int i = 0; i < listSize; i++)
				members[j * listSize + i] = memberList.get(i);
		}

		return OlapSetFactory.instance(members);
	}
}
