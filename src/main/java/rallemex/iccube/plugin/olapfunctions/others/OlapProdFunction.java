/*
 * Computes the product of a set's values through calculator callbacks: addValue is called for each
 * value, addNull for each empty cell, and isResultEmpty and calculate give the outcome. The
 * running state is prodValue. It is null before any value, holds OlapEmptyEntity.INSTANCE when an
 * empty cell was counted first, and otherwise holds the running product.
 */
package rallemex.iccube.plugin.olapfunctions.others;

import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.mdx.numeric.OlapBaseGenericStatisticalFunction;
import rallemex.iccube.olap.eval.function.mdx.numeric.calculators.OlapSetCalculatorOneGenExpression;
import rallemex.iccube.olap.eval.operator.scalar.OlapScalarOperators;

import org.jetbrains.annotations.Nullable;

public class OlapProdFunction extends OlapBaseGenericStatisticalFunction
{
	public static final String NAME = "Prod";

	/**
	 * Takes one to three arguments; position 1 is a lambda, evaluated for each tuple.
	 */
	public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1, 3)
	{
		@Override
		public boolean isLambda(int pos)
		{
			return pos == 1;
		}
	};

	public OlapProdFunction()
	{
		super(NAME, ARGS);
	}

	@Override
	protected OlapSetCalculatorOneGenExpression createCalculator(GFFunctionArgs args, OlapTupleSet set)
	{
		// Read once when the calculator is built, so every callback uses the same setting.
		final boolean includeEmpty = getIncludeEmpty(args);
		return new OlapSetCalculatorOneGenExpression()
		{
			@Nullable
			OlapScalarEntity prodValue;
			// While this is -1 iteration continues; once it holds any other value, both add
			// methods return at once.
			int stopIterationOrdinal = -1;

			@Override
			public boolean isResultEmpty()
			{
				return prodValue == null || prodValue.isMdxNull();
			}

			@Override
			public OlapEntity calculate()
			{
				return prodValue == null ? asEmpty() : prodValue;
			}

			@Override
			public int stopIterationOrdinal()
			{
				return stopIterationOrdinal;
			}

			@Override
			public void addNull(OlapTuple setTuple, int iTupleOrdinal)
			{
				if (stopIterationOrdinal != -1)
					return;

				// Empty cells are ignored unless includeEmpty is set; an empty cell before any
				// value sets the marker, and after values it takes multiplyByZero of the product,
				// for example 3 then empty gives 3 times zero.
				if (includeEmpty)
				{
					if (prodValue == null || prodValue.isMdxNull())
					{
						prodValue = OlapEmptyEntity.INSTANCE;
					}
					else
					{
						prodValue = prodValue.multiplyByZero();
						if (stopIterationOrdinal != -1)
							stopIterationOrdinal = 0;
					}
				}
			}

			@Override
			public void addValue(GFContext context, OlapTuple setTuple, int iTupleOrdinal, OlapScalarEntity value)
			{
				if (stopIterationOrdinal != -1)
					return;

				// A zero value replaces the product outright, because the product is then zero
				// whatever came before; for example 4 then 0 gives 0.
				if (value.isZero())
				{
					prodValue = value;
					if (stopIterationOrdinal != -1)
						stopIterationOrdinal = 0;
					return;
				}

				// A value after the empty marker gives multiplyByZero of that value, so empty then
				// 5 ends like 5 then empty.
				if (prodValue == OlapEmptyEntity.INSTANCE)
				{
					prodValue = value.multiplyByZero();
					if (stopIterationOrdinal != -1)
						stopIterationOrdinal = 0;
					return;
				}

				if (prodValue == null)
				{
					// The first numeric value is rebuilt as a new numeric entity from its double;
					// any other scalar is stored with asConstant.
					if (value instanceof OlapNumericEntity)
						prodValue = new OlapNumericEntity(((OlapNumericEntity)value).doubleValue());
					else
						prodValue = value.asConstant();
				}
				else
				{
					// Later values multiply into the running product; for example 2 then 3 gives
					// 6.
					prodValue = OlapScalarOperators.multiply(prodValue, value);
				}
			}
		};
	}
}
