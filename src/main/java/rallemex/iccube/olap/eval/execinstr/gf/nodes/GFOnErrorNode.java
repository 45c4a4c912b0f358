/*
 * Holds a runtime exception captured when the node is constructed and rethrows it only when the
 * node is evaluated. Because of this, the error surfaces only if this branch is actually executed.
 * Location and drillthrough text still come from the originating instruction, so reporting can
 * point at the source.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;

import org.jetbrains.annotations.Nullable;

public class GFOnErrorNode extends GFNode
	{
	private final OlapInstr instr;
	private final RuntimeException error;

	public GFOnErrorNode(boolean markedForValueEvaluation, OlapInstr instr, RuntimeException error)
		{
		super(markedForValueEvaluation);

		this.instr = instr;
		this.error = error;
		}

	@Override
	public OlapInstrLocationRange getLocationRange()
		{
		return instr.getLocationRange();
		}

	@Override
	public String getMdxForDrillthrough()
		{
		return instr.getMdxForDrillthrough();
		}

	@Override
	public @Nullable OlapTupleDimensionality getTupleDimensionality()
		{
		// No dimensionality can be reported because evaluation never produces a value.
		return null;
		}

	@Override
	protected OlapEntity evaluate(GFContext context, GFTupleEvaluator evaluator)
		{
		// The same stored instance is thrown on every evaluation, so its stack trace is the one
		// recorded where it was created.
		throw error;
		}

	}
