/*
 * Implements a set function that takes a set backed by a fast crossjoin iterator, a stored measure
 * and an optional numeric limit, and returns the crossjoin's tuples as produced by its non-empty
 * processing. evalForCluster checks and unwraps the set, peeling off at most one filter around the
 * crossjoin. It then asks getNEB for the measure's non-empty behaviour over the crossjoin's
 * dimensionality and runs the fast crossjoin with that behaviour. The result is cut to the limit
 * when one is given, and any filter that was peeled off is rebuilt around it.
 */
package rallemex.iccube.plugin.olapfunctions.others;

import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorFactoryContext;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorOperator;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.collection.olapiterator.OlapFilterIterator;
import rallemex.iccube.collection.olapiterator.fastcj.OlapFastCrossjoinIterator;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.set.OlapIteratorTupleSet;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapNonScalarEntityFunction;
import rallemex.iccube.olap.eval.select.context.OlapFastCrossjoinContext;
import rallemex.iccube.olap.eval.select.context.OlapNonEmptyBehaviorException;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

public class OlapNonEmptyXFunction extends OlapNonScalarEntityFunction
{
	public static final String NAME = "NonEmptyX";

	/**
	 * Takes two or three arguments; position 2 (the limit) is typed as a value, and the other
	 * positions keep the base type.
	 */
	public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2, 3)
	{
		@Override
		public OlapFunctionArgumentType getType(int pos)
		{
			if (pos == 2)
				return OlapFunctionArgumentType.VALUE;
			return super.getType(pos);
		}
	};

	public OlapNonEmptyXFunction()
	{
		this(NAME);
	}

	public OlapNonEmptyXFunction(String name)
	{
		super(name, ARGS);
	}

	@Override
	public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args)
	{
		OlapTupleSet<? extends OlapTuple> set = args.toSet(context, 0);
		// Only iterator-backed sets can reach the fast crossjoin path; any other kind of set is
		// reported as a type mismatch against "crossjoin".
		if (!(set instanceof OlapIteratorTupleSet))
			return args.onFunctionArgTypeMismatchError(context, 0, "crossjoin", set.getFriendlyTypeName());
		OlapIteratorTupleSet<? extends OlapTuple> iteratorSet = (OlapIteratorTupleSet<? extends OlapTuple>)set;
		iteratorSet.hackForNonEmptyX();

		OlapIterator<? extends OlapTuple> tupleIterator = iteratorSet.getIterator(false);
		OlapFilterIterator filter = null;
		// A filter wrapper is peeled off so the crossjoin under it can be processed; the filter is
		// kept and reapplied around the result at the end.
		if (tupleIterator instanceof OlapFilterIterator)
		{
			filter = (OlapFilterIterator)tupleIterator;
			tupleIterator = filter.getUnderlyingIterator();
		}

		// Only one filter layer is unwrapped, so the remaining iterator must itself be a fast
		// crossjoin or the call fails as a type mismatch.
		if (!(tupleIterator instanceof OlapFastCrossjoinIterator))
			return args.onFunctionArgTypeMismatchError(context, 0, "crossjoin", set.getFriendlyTypeName());
		OlapFastCrossjoinIterator fastCrossjoinIterator = (OlapFastCrossjoinIterator)tupleIterator;
		OlapTupleDimensionality dimensionality = fastCrossjoinIterator.getTupleDimensionality();

		OlapMember member = args.toMember(context, 1);
		// The measure must be a non-calculated measure; a calculated measure or a member that is
		// not a measure is rejected.
		if (!member.isMeasure() || member.isCalculated())
			return args.onFunctionArgTypeMismatchError(context, 1, "measure", member.getFriendlyTypeName());

		// A missing third argument gives a null limit, which means no truncation.
		OlapNumericEntity limit = args.isMissingArg(2) ? null : args.toNumeric(context, 2);

		S_NonEmptyBehavior nonEmptyBehaviors = getNEB(context, dimensionality, member);
		// A behaviour that aggregates with a rollup hierarchy cannot use this path and ends the
		// evaluation with an error.
		if (nonEmptyBehaviors != null &&
				nonEmptyBehaviors.hasAggregationWithRollupHierarchy(OlapLoggers.MDX_EVALUATION_FAST_CROSSJOIN, "[fast-crossjoin] non-empty-x : "))
		{
			OlapLoggers.MDX_EVALUATION.info("[non-empty-x] aggregation w/ rollup hierarchy not supported");
			throw new OlapEvaluationException(context, OlapErrorCode.SELECT_EVAL_UNEXPECTED_ERROR,
					"non-empty-x : fast crossjoin not supported for aggregation w/ rollup hierarchy");
		}

		OlapFastCrossjoinContext cjContext = new OlapFastCrossjoinContext(context.getStatementExecutionContext(), context, nonEmptyBehaviors);
		OlapIterator<OlapTuple> crossjoin = fastCrossjoinIterator.fastCrossjoinForNonEmptyProcessing(cjContext);

		// A null iterator from the fast crossjoin means the fast crossjoin is not enabled, which
		// is reported as an evaluation error.
		if (crossjoin == null)
			throw new OlapEvaluationException(context, OlapErrorCode.SELECT_EVAL_UNEXPECTED_ERROR, "non-empty-x : fast crossjoin not enabled");

		crossjoin.hackForNonEmptyX();

		// An empty limit is treated like a missing one; for example a limit of 10 becomes
		// head(10), keeping at most the first ten tuples.
		if (limit != null && !limit.isEmpty())
		{
			int value = limit.intValue();
			crossjoin = crossjoin.head(value);
		}

		// With a filter, filtering runs on the processed and limited crossjoin; without one, the
		// result is returned as a tuple list.
		if (filter != null)
			return OlapSetFactory.instance(filter.withUnderlying(crossjoin));
		return OlapSetFactory.instance(crossjoin).asTupleList();
	}

	/**
	 * Returns the non-empty behaviour of the given tuple within the dimensionality; a null
	 * dimensionality falls back to S_NonEmptyBehavior.one(), and an OlapNonEmptyBehaviorException
	 * is logged and turned into an evaluation error that carries its message.
	 */
	private S_NonEmptyBehavior getNEB(GFContext context, @Nullable OlapTupleDimensionality dimensionality, OlapTuple tuple)
	{
		if (dimensionality == null)
		{
			OlapLoggers.MDX_EVALUATION_FAST_CROSSJOIN.info("[fast-crossjoin] non-empty-x : null dimensionality => reverting to non-empty-behavior = $one$");
			return S_NonEmptyBehavior.one();
		}

		try
		{
			S_NonEmptyBehaviorFactoryContext cubeEvaluatorContext = context.createNonEmptyBehaviorContext(dimensionality);
			S_NonEmptyBehavior nonEmptyBehaviors = S_NonEmptyBehaviorOperator.tuple(cubeEvaluatorContext, tuple);
			return nonEmptyBehaviors;
		}
		catch (OlapNonEmptyBehaviorException ex)
		{
			OlapLoggers.MDX_EVALUATION_FAST_CROSSJOIN.error("[fast-crossjoin] non-empty-x : non-empty-behavior error", ex);
			throw new OlapEvaluationException(context, OlapErrorCode.SELECT_EVAL_UNEXPECTED_ERROR,
					"non-empty-x error : " + ex.getMessage());
		}
	}
}
