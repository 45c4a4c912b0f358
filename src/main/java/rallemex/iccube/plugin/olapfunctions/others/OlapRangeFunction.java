/*
 * Returns the part of a set that lies between two tuples by wrapping the set's iterator with
 * OlapIteratorFactory.rangeFunction. When neither bound is given, the set is returned unchanged.
 */
package rallemex.iccube.plugin.olapfunctions.others;

import rallemex.iccube.collection.olapiterator.OlapIteratorFactory;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapNonScalarEntityFunction;

public class OlapRangeFunction extends OlapNonScalarEntityFunction
{
	public static final String NAME = "Range";

	public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(3);

	public OlapRangeFunction()
	{
		super(NAME, ARGS);
	}

	@Override
	public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args)
	{
		OlapEntity arg0 = args.getNonMissingArgEntity(context, 0, "set");
		// A first argument that is MDX null gives an empty set before the bounds are evaluated.
		if (arg0.isMdxNull())
			return OlapSetFactory.empty();

		OlapTupleSet set = args.toSet(context, 0);
		// Either bound may come back null; a null bound is passed to rangeFunction as is when the
		// other bound is set.
		OlapTuple from = args.toTuple(context, 1, true);
		OlapTuple to = args.toTuple(context, 2, true);

		// With both bounds null the set is returned as it is, without wrapping its iterator.
		if (from == null && to == null)
			return set;

		return OlapSetFactory.instance(OlapIteratorFactory.rangeFunction(set.getIterator(false),
				from, to));
	}
}
